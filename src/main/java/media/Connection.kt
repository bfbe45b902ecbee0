package media

/** The audio input the player is connected to. */
class Connection
