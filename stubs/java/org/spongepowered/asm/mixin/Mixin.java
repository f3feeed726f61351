// Stand-in for Mixin's Mixin: marks a mixin class and its target (no Mixin runtime here; the targets' stand-ins carry the effect).
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Mixin {
    Class<?>[] value() default {};

    boolean remap() default true;
}
