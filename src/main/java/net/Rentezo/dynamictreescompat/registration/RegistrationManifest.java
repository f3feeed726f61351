/*
 * Builds content hashes for tree declaration JSON files and compares two path-to-hash maps. read
 * walks a folder and keeps only declaration paths. It hashes each file after canonical sorts the
 * object keys, so key order and whitespace do not change the hash. difference reports which keys
 * are missing, extra or changed between a server map and a client map.
 */
package net.Rentezo.dynamictreescompat.registration;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public final class RegistrationManifest {
    private static final Gson GSON = new Gson();
    static final int MAX_ENTRIES = 32768;

    private RegistrationManifest() {
    }

    /**
     * Object keys are re-inserted in sorted order at every depth, while array order is kept. For
     * example, {"b":1,"a":[2,1]} becomes {"a":[2,1],"b":1}.
     */
    public static JsonElement canonical(JsonElement value) {
        if (value.isJsonObject()) {
            var result = new JsonObject();
            new TreeMap<>(value.getAsJsonObject().asMap()).forEach((key, child) -> result.add(key, canonical(child)));
            return result;
        }
        if (value.isJsonArray()) {
            var result = new JsonArray();
            value.getAsJsonArray().forEach(child -> result.add(canonical(child)));
            return result;
        }
        return value.deepCopy();
    }

    public static Map<String, String> read(Path root) throws IOException {
        Map<String, String> entries = new TreeMap<>();
        // A missing or non-directory root gives an empty map. Files are sorted so the walk order
        // is stable, and malformed JSON makes the parser throw.
        if (Files.isDirectory(root)) try (var paths = Files.walk(root)) {
            for (Path path : paths.filter(Files::isRegularFile).sorted().toList()) {
                // Backslashes become slashes so Windows paths produce the same keys and still
                // match isDeclaration.
                String relative = root.relativize(path).toString().replace('\\', '/');
                if (!isDeclaration(relative)) continue;
                entries.put(relative, hash(GSON.toJson(canonical(JsonParser.parseString(Files.readString(path))))));
            }
        }
        return Collections.unmodifiableMap(entries);
    }

    static boolean isDeclaration(String path) {
        // The first segment can be any folder name, and the second must be one of the four
        // registry folders. pack/species/oak.json and pack/species/sub/oak.json match, but
        // species/oak.json does not.
        return path.matches("[^/]+/(families|species|leaves_properties|soil_properties)/.+\\.json");
    }

    public static String hash(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static String digest(Map<String, String> entries) {
        return hash(GSON.toJson(new TreeMap<>(entries)));
    }

    /**
     * Walks the sorted union of keys. A key absent from client counts as missing, a key absent
     * from server counts as extra, and a key in both with unequal values counts as changed. Up to
     * six examples are kept in key order, and equal maps return an empty string.
     */
    public static String difference(Map<String, String> server, Map<String, String> client) {
        var keys = new TreeSet<>(server.keySet());
        keys.addAll(client.keySet());
        int missing = 0;
        int extra = 0;
        int changed = 0;
        List<String> examples = new ArrayList<>();
        for (String key : keys) {
            final String kind;
            if (!client.containsKey(key)) { missing++; kind = "missing"; }
            else if (!server.containsKey(key)) { extra++; kind = "extra"; }
            else if (!server.get(key).equals(client.get(key))) { changed++; kind = "changed"; }
            else continue;
            if (examples.size() < 6) examples.add(kind + " " + key);
        }
        if (missing + extra + changed == 0) {
            return "";
        }
        return "DynamicTreesCompat definitions differ: missing=" + missing + ", extra=" + extra + ", changed=" + changed + ". "
                + String.join("; ", examples)
                + ". Install the server's generated pack as dynamictreescompat/server_pack before starting the client."
                + " Server=" + digest(server).substring(0, 12) + ", client=" + digest(client).substring(0, 12);
    }
}
