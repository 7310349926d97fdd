/*
 * Holds app configuration: a minimum version and several stream server addresses, each possibly
 * null.
 */
package at.orf.android.models

data class Config(val minVersion: MinVersion?,
                  val audioStreamServer: String?,
                  val videoStreamServer: String?,
                  val onDemandAudioStreamServer: String?,
                  val shoutcastAudioStreamServer: String?)
