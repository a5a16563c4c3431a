package ee.alnera.composeai.plugin

/** `composePreview { resourcePreviews { } }`: the Android-Resources preview pipeline; no settings yet. */
abstract class ResourcePreviewsExtension
