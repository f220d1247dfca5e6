// Stand-in for Forge 1.21.1 (not the real loader): marks a class whose @GameTest methods the game-test runner collects.
package net.minecraftforge.gametest;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GameTestHolder {
    String value() default "minecraft";
}
