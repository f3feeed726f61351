// Stand-in for Mixin's CallbackInfo: the callback handle passed to injection handlers.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
}
