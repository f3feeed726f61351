/*
 * Holds one generated file as a relative path plus exactly one kind of contents, JSON or plain
 * text. Each factory method fills one side and leaves the other null, and the constructor rejects
 * both or neither.
 */
package net.Rentezo.dynamictreescompat.registration;

import com.google.gson.JsonElement;

import javax.annotation.Nullable;

public record GeneratedTreeResource(String relativePath, @Nullable JsonElement jsonContents, @Nullable String textContents) {
    public GeneratedTreeResource {
        // Comparing the two null checks catches the both-null and both-set cases in one test.
        if ((jsonContents == null) == (textContents == null)) {
            throw new IllegalArgumentException("Generated tree resources must provide either json contents or text contents.");
        }
    }

    public static GeneratedTreeResource json(String relativePath, JsonElement jsonContents) {
        return new GeneratedTreeResource(relativePath, jsonContents, null);
    }

    public static GeneratedTreeResource text(String relativePath, String textContents) {
        return new GeneratedTreeResource(relativePath, null, textContents);
    }

    public boolean isJson() {
        return jsonContents != null;
    }

    public boolean isText() {
        return textContents != null;
    }
}
