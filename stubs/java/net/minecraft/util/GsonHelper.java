// Stand-in for Minecraft's GsonHelper: reads a required string member of a JSON object.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {
    }

    public static String m_13906_(JsonObject json, String name) {
        JsonElement element = json.get(name);
        if (element == null) {
            throw new JsonSyntaxException("Missing " + name + ", expected to find a string");
        }
        if (!element.isJsonPrimitive()) {
            // The message here shows the element's JSON, while Minecraft's names its kind, such as
            // an array.
            throw new JsonSyntaxException("Expected " + name + " to be a string, was " + element);
        }
        return element.getAsString();
    }
}
