/*
 * Supplies an optional jo-code text resource for a compat tree's species by copying a named
 * Dynamic Trees template from the classpath. createResource logs and returns null when the
 * descriptor names no template, when the classpath already holds a jo-code file for the species,
 * or when the template cannot be read.
 */
package net.Rentezo.dynamictreescompat.registration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import net.Rentezo.dynamictreescompat.descriptor.CompatTreeDescriptor;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public final class JoCodeTemplateProvider {
    private final Logger logger;

    public JoCodeTemplateProvider(Logger logger) {
        this.logger = logger;
    }

    @Nullable
    public GeneratedTreeResource createResource(CompatTreeDescriptor descriptor) {
        String templateName = descriptor.joCodeTemplate();
        if (templateName == null || templateName.isBlank()) {
            return null;
        }

        // The existence check looks under "trees/" on the classpath, while the generated resource
        // path returned at the end has no "trees/" prefix; both are built from the species id's
        // two parts.
        String speciesResourcePath = joCodeResourcePath(descriptor.assets().speciesId());
        if (getClass().getClassLoader().getResource(speciesResourcePath) != null) {
            logger.info("Skipped generated DT jo-code template for {} because an explicit jo-code resource already exists at {}.", descriptor.assets().compatTreeId(), speciesResourcePath);
            return null;
        }

        String templateResourcePath = "trees/dynamictrees/jo_codes/" + templateName + ".txt";
        String templateContents = readResource(templateResourcePath);
        if (templateContents == null) {
            logger.warn("Skipped generated DT jo-code template for {} because template {} could not be read from the Dynamic Trees dependency.", descriptor.assets().compatTreeId(), templateResourcePath);
            return null;
        }

        logger.info("Prepared DT jo-code template for {} using Dynamic Trees {} template.", descriptor.assets().compatTreeId(), templateName);
        return GeneratedTreeResource.text(descriptor.assets().speciesId().m_135827_() + "/jo_codes/" + descriptor.assets().speciesId().m_135815_() + ".txt", templateContents);
    }

    private String joCodeResourcePath(ResourceLocation speciesId) {
        return "trees/" + speciesId.m_135827_() + "/jo_codes/" + speciesId.m_135815_() + ".txt";
    }

    @Nullable
    private String readResource(String resourcePath) {
        // Returns null both for a missing resource and for an IOException, so the caller's single
        // warning covers either case. Replacing "\r\n" before a lone "\r" keeps a CRLF from
        // turning into two line breaks.
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (stream == null) {
                return null;
            }

            // Normalize line endings to "\n".
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8).replace("\r\n", "\n").replace('\r', '\n');
        } catch (IOException exception) {
            logger.warn("Failed to read DT jo-code template resource {}.", resourcePath, exception);
            return null;
        }
    }
}
