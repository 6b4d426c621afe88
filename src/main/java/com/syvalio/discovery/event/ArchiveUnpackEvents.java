/*
 * Otto event types for unpacking archives. The ready and error events share UnpackEvent, which
 * copies an ArchiveDescriptor's title, key and uri when it is built.
 */
package com.syvalio.discovery.event;

import android.net.Uri;

import com.syvalio.discovery.content.archive.ArchiveDescriptor;

public class ArchiveUnpackEvents {

    public static class UnpackReadyEvent extends UnpackEvent {
        public UnpackReadyEvent(ArchiveDescriptor descriptor) {
            super(descriptor);
        }
    }

    public static class UnpackErrorEvent extends UnpackEvent {
        public final int errorCode;

        public UnpackErrorEvent(ArchiveDescriptor descriptor, int errorCode) {
            super(descriptor);
            this.errorCode = errorCode;
        }
    }

    public static class UnpackEvent extends BaseOttoEvent {
        public final String title;
        public final String key;
        public final Uri uri;

        /**
         * The event keeps the values the descriptor returned at construction, not the descriptor
         * itself. A null descriptor throws NullPointerException.
         */
        public UnpackEvent(ArchiveDescriptor descriptor) {
            this.title = descriptor.getTitle();
            this.key = descriptor.getKey();
            this.uri = descriptor.getUri();
        }
    }
}
