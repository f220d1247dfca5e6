#version 150 core

// Full-screen triangle without vertex attributes: ids 0, 1, 2 give (0,0), (2,0), (0,2).
out vec2 texCoord;

void main() {
    vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    texCoord = p;
    gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);
}
