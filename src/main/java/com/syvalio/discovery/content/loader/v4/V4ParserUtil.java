/*
 * Holds the shared lookup tables and helpers for reading V4 layouts. Two static registries map
 * type strings to overlay and interactivity parsers, and makeGsonInstance registers subtypes under
 * the same labels, so JSON type fields deserialize to the classes those parsers cast to.
 * layoutFromFile reads one layout file with such a Gson, addArchivesToMapper turns the archive ids
 * and paths a parse recorded in a bundle into mapper entries, and getSupportedMediaTypes loads the
 * media type list from app resources. The registries are filled once in the static initializer and
 * only read afterwards.
 */
package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.R;
import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.google.common.base.Charsets;
import com.google.common.collect.Sets;
import com.google.common.io.Closer;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;
import com.syvalio.discovery.content.manager.V4ResourceMapper;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class V4ParserUtil {

    // List of every Overlay parser on hand for the V4 parser.
    private static final Map<String, OverlayParser> parserMap;

    // List of every Interactivity parser on hand for the V4 parser.
    private static final Map<String, InteractivityParser> interactivityMap;

    static {
        // Apart from "unsupported", these keys are the interactivity labels registered in
        // makeGsonInstance.
        interactivityMap = new ArrayMap<>();
        interactivityMap.put("Navigate",              new NavigateInteractiveParser());
        interactivityMap.put("OpenViewer",            new ExternalLinkInteractiveParser());
        interactivityMap.put("SetContentState",       new SetContentStateParser());
        interactivityMap.put("SetContentStateIf",     new SetContentStateIfParser());
        interactivityMap.put("CopyContentState",      new CopyContentStateParser());
        interactivityMap.put("IncrementContentState", new IncrementContentStateParser());
        interactivityMap.put("DoConcurrently",        new DoConcurrentlyInteractiveParser());
        interactivityMap.put("DoSequentially",        new DoSequentiallyInteractiveParser());
        interactivityMap.put("Sleep",                 new SleepInteractiveParser());
        interactivityMap.put("SetPlayerState",        new SetPlayerStateParser());
        interactivityMap.put("TogglePlayerState",     new TogglePlayerStateParser());
        interactivityMap.put("OpenPopupExclusive",    new OpenPopupExclusiveInteractiveParser());
        interactivityMap.put("ToggleFullscreen",      new ToggleFullscreenParser());
        interactivityMap.put("unsupported",           new UnsupportedInteractiveParser());

        // Likewise, apart from "unsupported", these keys are the overlay labels registered with
        // Gson, and overlay classes such as VideoOverlay and WebOverlay set the same string as
        // their type in their constructors.
        parserMap   = new ArrayMap<>();
        parserMap.put("ImageOverlay",         new ImageOverlayParser());
        parserMap.put("ContainerOverlay",     new ContainerOverlayParser());
        parserMap.put("AudioOverlay",         new AudioOverlayParser());
        parserMap.put("ButtonOverlay",        new ButtonOverlayParser());
        parserMap.put("WebOverlay",           new WebOverlayParser());
        parserMap.put("SlideshowOverlay",     new SlideshowOverlayParser());
        parserMap.put("ScrollAreaOverlay",    new ScrollAreaOverlayParser());
        parserMap.put("ImageSequenceOverlay", new ImageSequenceOverlayParser());
        parserMap.put("VideoOverlay",         new VideoOverlayParser());
        parserMap.put("PopupOverlay",         new PopupOverlayParser());
        parserMap.put("PanAndZoomOverlay",    new PanAndZoomOverlayParser());
        parserMap.put("unsupported",          new UnsupportedOverlayParser());
    };

    /**
     * Retrieves the parser for a specific type string. If no such parser exists, this returns
     * the instance associated with "unsupported".
     *
     * @param type The type string, e.g. "SlideshowOverlay".
     * @return the parser for the overlay type.
     */
    static OverlayParser overlayParsers(String type) {
        // Example: "VideoOverlay" returns the VideoOverlayParser, while an unknown string such as
        // "FooOverlay" is logged and gets the UnsupportedOverlayParser.
        OverlayParser result = parserMap.get(type);
        if (result == null) {
            Timber.d("Unsupported overlay type \"%s\" requested; punting.", type);
            result = parserMap.get("unsupported");
        }
        return result;
    }

    /**
     * @return all known interactivity parsers, keyed by type string
     */
    static Map<String, InteractivityParser> interactivityParsers() {
        // Returns the shared map itself, not a copy, so every bundle uses the same parser
        // instances.
        return interactivityMap;
    }

    /**
     * Returns null, without opening anything, when the file is missing or unreadable, and throws
     * IOException for an empty file, since Gson yields null for an empty document. Gson's
     * unchecked parse errors, such as an unregistered type label, pass through unchanged.
     */
    public static PageLayout layoutFromFile(Gson gson, String fileName) throws IOException {

        // Closer closes the registered reader in the finally block on every path; rethrow passes
        // IOException and unchecked exceptions on as they are and wraps other checked ones.
        Closer closer = Closer.create();
        try {
            final File jsonFile = new File(fileName);
            if (!jsonFile.exists() || !jsonFile.canRead())
                return null;

            final Reader json = closer.register(Files.asCharSource(jsonFile, Charsets.UTF_8).openStream());
            PageLayout result = gson.fromJson(json, PageLayout.class);
            if (result == null) throw new IOException("Weird! layoutFromFile returned null for file " + fileName);

            // A layout without channels gets an empty immutable map, so readers of bundle.channels
            // need no null test but must not add to it.
            if (result.channels == null) {
                result.channels = Collections.emptyMap();
            }

            return result;

        } catch (Throwable t) {
            throw closer.rethrow(t);
        } finally {
            closer.close();
        }
    }

    /**
     * pageLayout.archives and pageLayout.unbundledSizes must be non-null. Ids and paths are read
     * from the bundle as the last parse left them, so callers clear or recreate the bundle between
     * layouts, as V4PageParser and V4AssetExtractor do.
     */
    public static void addArchivesToMapper(PageLayout pageLayout, V4ParserBundle bundle, V4ResourceMapper mapper) {
        // For every archive ID recorded during what we just parsed, add something to the mapper loader.
        for (String archiveId : bundle.archiveIds) {
            // An id missing from the layout's archive table is logged and dropped.
            ArchiveRef archive = pageLayout.archives.get(archiveId);
            if (archive != null)
                mapper.addArchive(archive);
            else
                Timber.d("Archive id %s mapped to non-existent archive.", archiveId);

        }

        // Add similar info for pending unarchived assets.
        for (String path : bundle.unarchivedPaths) {
            ContentFile temp = new ContentFile();
            temp.path = path;

            if (pageLayout.unbundledSizes.containsKey(path))
                temp.fileSize = pageLayout.unbundledSizes.get(path);
            else {
                // Try for the expected period-escaped path.
                final String altPath = path.replace(".", "\uff0E");
                if (pageLayout.unbundledSizes.containsKey(altPath)) {
                    temp.fileSize = pageLayout.unbundledSizes.get(altPath);
                } else {
                    Timber.d("Requested unbundled asset %s is unknown.", path);
                    temp.fileSize = 0;
                }
            }
            mapper.addFile(temp);

        }

        // At this point every file or zip contributing to this data bundle is noted in the mapper.
    }

    /**
     * Duplicate strings in the resource collapse into one entry; the returned set is a mutable
     * HashSet.
     */
    static Set<String> getSupportedMediaTypes(Context ctx) {
        // String array resource listing the supported media types.
        String[] mediaStrings = ctx.getResources().getStringArray(R.array.supported_media_types);

        return Sets.newHashSet(mediaStrings);
    }

    /**
     * Creates a new Gson on every call; V4PageParser makes one per instance and reuses it for all
     * its files. Each factory picks the subclass from the "type" field, and a label not registered
     * here makes deserialization throw JsonParseException.
     */
    public static Gson makeGsonInstance() {
        // Tells the gson parser, and the dumper, how to treat the various subclasses of
        // overlays and interactivity during the de/serialization process.
        final RuntimeTypeAdapterFactory<Overlay> overlay =
                RuntimeTypeAdapterFactory.of(Overlay.class);
        // These labels are the parserMap keys, and each subclass constructor sets the same string
        // as its type.
        overlay.registerSubtype(ButtonOverlay.class, "ButtonOverlay");
        overlay.registerSubtype(ImageOverlay.class, "ImageOverlay");
        overlay.registerSubtype(ContainerOverlay.class, "ContainerOverlay");
        overlay.registerSubtype(AudioOverlay.class, "AudioOverlay");
        overlay.registerSubtype(VideoOverlay.class, "VideoOverlay");
        overlay.registerSubtype(WebOverlay.class, "WebOverlay");
        overlay.registerSubtype(ScrollAreaOverlay.class, "ScrollAreaOverlay");
        overlay.registerSubtype(SlideshowOverlay.class, "SlideshowOverlay");
        overlay.registerSubtype(ImageSequenceOverlay.class, "ImageSequenceOverlay");
        overlay.registerSubtype(PopupOverlay.class, "PopupOverlay");
        overlay.registerSubtype(PanAndZoomOverlay.class, "PanAndZoomOverlay");

        // Left out: the served RuntimeTypeAdapterFactory has no fallback subtype for unknown labels.
        // overlay.a = UnsupportedOverlay.class;

        final RuntimeTypeAdapterFactory<Interactivity> interactive =
                RuntimeTypeAdapterFactory.of(Interactivity.class);
        // These labels are the interactivityMap keys.
        interactive.registerSubtype(NavigateInteractive.class, "Navigate");
        interactive.registerSubtype(ExternalLinkInteractive.class, "OpenViewer");
        interactive.registerSubtype(SetContentStateInteractive.class, "SetContentState");
        interactive.registerSubtype(SetContentStateIfInteractive.class, "SetContentStateIf");
        interactive.registerSubtype(SetPlayerStateInteractive.class, "SetPlayerState");
        interactive.registerSubtype(IncrementContentStateInteractive.class, "IncrementContentState");
        interactive.registerSubtype(DoConcurrentlyInteractive.class, "DoConcurrently");
        interactive.registerSubtype(DoSequentiallyInteractive.class, "DoSequentially");
        interactive.registerSubtype(SleepInteractive.class, "Sleep");
        interactive.registerSubtype(TogglePlayerStateInteractive.class, "TogglePlayerState");
        interactive.registerSubtype(OpenPopupExclusiveInteractive.class, "OpenPopupExclusive");
        interactive.registerSubtype(CopyContentStateInteractive.class, "CopyContentState");
        interactive.registerSubtype(ToggleFullscreenInteractive.class, "ToggleFullscreen");

        // interactive.a = UnsupportedInteractive.class;

        return new GsonBuilder()
                .registerTypeAdapterFactory(overlay)
                .registerTypeAdapterFactory(interactive)
                .create();
    }

}
