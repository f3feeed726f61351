/*
 * Reorders the login payloads of a Forge HandshakeHandler so the one on
 * ManifestHandshake.CHANNEL_ID goes first. It does this by rewriting the shadowed messageList once
 * each constructor returns.
 */
package net.Rentezo.dynamictreescompat.mixin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.Rentezo.dynamictreescompat.registration.ManifestHandshake;
import net.minecraftforge.network.HandshakeHandler;
import net.minecraftforge.network.NetworkRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = HandshakeHandler.class, remap = false)
public abstract class ManifestHandshakeOrderMixin {
    @Shadow
    private List<NetworkRegistry.LoginPayload> messageList;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void orderManifestFirst(CallbackInfo callback) {
        // Copy into a mutable list, then move the manifest payload to the front
        this.messageList = new ArrayList<>(this.messageList);
        // List.sort is stable, so with keys 0 for the manifest and 1 for everything else, the
        // other payloads keep their existing relative order behind it.
        this.messageList.sort(Comparator.comparingInt(payload -> ManifestHandshake.CHANNEL_ID.equals(payload.getChannelName()) ? 0 : 1));
    }
}
