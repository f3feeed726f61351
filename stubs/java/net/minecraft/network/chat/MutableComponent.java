// Stand-in for Minecraft's MutableComponent: a literal text or a translation key (with arguments) resolved from en_us.json lang files.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.slf4j.LoggerFactory;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String text;
    private final boolean translatable;
    private final Object[] args;

    private MutableComponent(String text, boolean translatable, Object[] args) {
        this.text = Objects.requireNonNull(text);
        this.translatable = translatable;
        this.args = args;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, false, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, true, args.clone());
    }

    @Override
    public String getString() {
        if (!translatable) {
            return text;
        }
        String template = Language.TABLE.getOrDefault(text, text);
        try {
            return format(template);
        } catch (IllegalArgumentException badTemplate) {
            return template;
        }
    }

    private String format(String template) {
        StringBuilder out = new StringBuilder();
        Matcher matcher = FORMAT.matcher(template);
        int next = 0;
        int end = 0;
        while (matcher.find(end)) {
            appendPlain(out, template.substring(end, matcher.start()));
            String conversion = matcher.group(2);
            String whole = matcher.group();
            if ("%".equals(conversion) && "%%".equals(whole)) {
                out.append('%');
            } else if ("s".equals(conversion)) {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                if (index < 0 || index >= args.length) {
                    throw new IllegalArgumentException("Missing argument " + index);
                }
                Object arg = args[index];
                out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            } else {
                throw new IllegalArgumentException("Unsupported format: '" + whole + "'");
            }
            end = matcher.end();
        }
        appendPlain(out, template.substring(end));
        return out.toString();
    }

    private static void appendPlain(StringBuilder out, String plain) {
        if (plain.indexOf('%') != -1) {
            throw new IllegalArgumentException("Stray % in template");
        }
        out.append(plain);
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash cover only the text, its kind and the arguments, because this stub has
        // no style or siblings. Minecraft's components also compare style and siblings.
        return this == other || other instanceof MutableComponent component && translatable == component.translatable
                && text.equals(component.text) && Arrays.equals(args, component.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, translatable, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        // Gives the resolved text here. Minecraft's toString instead gives a debug form listing
        // the contents, style and siblings.
        return getString();
    }

    // Every assets/<namespace>/lang/en_us.json found under an "assets" root of the class path, read once.
    private static final class Language {
        /**
         * Built once on first use, always from en_us files. Minecraft's client swaps its language
         * table when the player picks another locale.
         */
        static final Map<String, String> TABLE = load();

        private static Map<String, String> load() {
            Map<String, String> table = new HashMap<>();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = MutableComponent.class.getClassLoader();
            }
            Enumeration<URL> roots;
            try {
                roots = loader.getResources("assets");
            } catch (IOException failure) {
                LoggerFactory.getLogger(MutableComponent.class).warn("Cannot list lang files: {}", failure.toString());
                return Map.of();
            }
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                try {
                    readRoot(table, root);
                } catch (IOException | URISyntaxException | RuntimeException failure) {
                    LoggerFactory.getLogger(MutableComponent.class).warn("Cannot read lang files under {}: {}", root, failure.toString());
                }
            }
            return Map.copyOf(table);
        }

        private static void readRoot(Map<String, String> table, URL root) throws IOException, URISyntaxException {
            if ("file".equals(root.getProtocol())) {
                try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                    for (Path file : namespaces.sorted().map(ns -> ns.resolve("lang/en_us.json")).toList()) {
                        if (Files.isRegularFile(file)) {
                            try (InputStream in = Files.newInputStream(file)) {
                                read(table, in, file.toString());
                            }
                        }
                    }
                }
            }
        }

        private static void read(Map<String, String> table, InputStream in, String source) {
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                    if (entry.getValue().isJsonPrimitive()) {
                        table.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            } catch (IOException | RuntimeException failure) {
                LoggerFactory.getLogger(MutableComponent.class).warn("Cannot read lang file {}: {}", source, failure.toString());
            }
        }
    }
}
