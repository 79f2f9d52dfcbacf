/*
 * Contracts for giving a MediaMetadataRetriever or MediaExtractor its source from an untyped
 * input.
 */
package app.identifier

import android.media.MediaExtractor
import android.media.MediaMetadataRetriever

interface RetrieverSourceSetter {
    fun setRetrieverSource(retriever: MediaMetadataRetriever, input: Any)
}

interface ExtractorSourceSetter {
    fun setExtractorSource(extractor: MediaExtractor, input: Any)
}
