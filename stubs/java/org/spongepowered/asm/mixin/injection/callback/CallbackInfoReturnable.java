// Stand-in for Mixin's CallbackInfoReturnable: the callback handle passed to handlers injected into methods that return a value.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
}
