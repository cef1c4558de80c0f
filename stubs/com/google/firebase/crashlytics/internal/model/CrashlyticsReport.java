/*
 * Stand-in for Crashlytics' CrashlyticsReport model (Crashlytics can't be had here): only the
 * file entry of a report's files payload, with its builder.
 */
package com.google.firebase.crashlytics.internal.model;

public abstract class CrashlyticsReport {
    private CrashlyticsReport() {
    }

    public abstract static class FilesPayload {
        private FilesPayload() {
        }

        /** One named file of the payload and its (gzipped) contents. */
        public static final class File {
            private final String filename;
            private final byte[] contents;

            private File(String filename, byte[] contents) {
                this.filename = filename;
                this.contents = contents;
            }

            public static Builder builder() {
                return new Builder();
            }

            public String getFilename() {
                return filename;
            }

            public byte[] getContents() {
                return contents;
            }

            public static final class Builder {
                private String filename;
                private byte[] contents;

                public Builder setFilename(String filename) {
                    this.filename = filename;
                    return this;
                }

                public Builder setContents(byte[] contents) {
                    this.contents = contents;
                    return this;
                }

                public File build() {
                    // Names both properties whenever either is missing, unlike the AutoValue
                    // builder in Crashlytics, whose message names only the missing ones.
                    if (filename == null || contents == null) {
                        throw new IllegalStateException("Missing required properties: filename, contents");
                    }
                    return new File(filename, contents);
                }
            }
        }
    }
}
