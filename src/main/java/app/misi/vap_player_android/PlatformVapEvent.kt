package app.misi.vap_player_android

/**
 * Generated class from Pigeon: the base of the events a player sends to Flutter.
 */
sealed class PlatformVapEvent
