package player

/** Marks how a decoder was reused when the input changed. */
class Marker
