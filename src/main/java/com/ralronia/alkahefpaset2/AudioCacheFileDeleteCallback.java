package com.ralronia.alkahefpaset2;

// Completion callback for deleting a merged cache file;
// nothing is done once the deletion finishes.
final class AudioCacheFileDeleteCallback implements FileDeleteTask.DeleteCallback {
    /**
     * The service and path are kept only for reference, and onComplete reads neither field.
     */
    final String path;
    final AudioCacheService service;

    AudioCacheFileDeleteCallback(AudioCacheService service, String path) {
        super();

        this.service = service;
        this.path = path;
    }

    @Override
    public final void onComplete(boolean result) {
    }
}
