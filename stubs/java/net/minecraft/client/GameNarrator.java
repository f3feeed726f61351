// Stand-in for Minecraft's GameNarrator: "speaks" a message by writing it to the log.
package net.minecraft.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.network.chat.Component;

public class GameNarrator {
    private static final Logger LOGGER = LoggerFactory.getLogger(GameNarrator.class);

    public void m_168785_(Component message) {
        String text = message.getString();
        if (!text.isEmpty()) {
            LOGGER.info("Narrating: {}", text);
        }
    }
}
