#version 150 core

// Adds coloured light to the frame. Positions are relative to the camera (ViewProj has no translation).
#define MAX_LIGHTS 64

uniform sampler2D ColorSampler;
uniform sampler2D DepthSampler;
uniform mat4 InvViewProj;
uniform mat4 ViewProj;
uniform vec4 LightPos[MAX_LIGHTS];   // xyz position, w radius
uniform vec4 LightColor[MAX_LIGHTS]; // rgb colour, a intensity
uniform int LightCount;
uniform float Strength;
uniform int Shadows;
uniform vec2 TexelSize;

in vec2 texCoord;
out vec4 fragColor;

vec3 positionAt(vec2 uv) {
    vec4 p = InvViewProj * vec4(vec3(uv, texture(DepthSampler, uv).r) * 2.0 - 1.0, 1.0);
    return p.xyz / p.w;
}

// Screen-space shadow: steps toward the light; a sample behind visible geometry loses light.
float visibility(vec3 pos, vec3 light) {
    float lit = 1.0;
    for (int i = 1; i < 8; i++) {
        vec3 s = mix(pos, light, float(i) / 8.0);
        vec4 c = ViewProj * vec4(s, 1.0);
        if (c.w <= 0.0) break;
        vec2 uv = c.xy / c.w * 0.5 + 0.5;
        if (any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0)))) break;
        if (length(positionAt(uv)) < length(s) - 0.3) lit -= 0.2;
    }
    return max(lit, 0.0);
}

void main() {
    vec4 base = texture(ColorSampler, texCoord);
    if (texture(DepthSampler, texCoord).r >= 1.0) { // sky
        fragColor = base;
        return;
    }
    vec3 pos = positionAt(texCoord);
    vec3 normal = normalize(cross(positionAt(texCoord + vec2(TexelSize.x, 0.0)) - pos,
                                  positionAt(texCoord + vec2(0.0, TexelSize.y)) - pos));
    if (dot(normal, pos) > 0.0) normal = -normal; // face the camera at the origin
    vec3 light = vec3(0.0);
    for (int i = 0; i < LightCount && i < MAX_LIGHTS; i++) {
        vec3 toLight = LightPos[i].xyz - pos;
        float dist = length(toLight);
        float radius = LightPos[i].w;
        if (dist >= radius) continue;
        float falloff = 1.0 - dist / radius;
        float facing = 0.25 + 0.75 * max(dot(normal, toLight / max(dist, 0.0001)), 0.0);
        float vis = Shadows != 0 ? visibility(pos, LightPos[i].xyz) : 1.0;
        light += LightColor[i].rgb * LightColor[i].a * falloff * falloff * facing * vis;
    }
    fragColor = vec4(base.rgb + base.rgb * light * Strength, base.a);
}
