/**
 * Plain stand-in for the speech recognizer and the microphone under the project's ASR.ASRKtUtils
 * (an on-device speech model and a device that can't be had here).
 *
 * <ul>
 * <li>{@link speechdevice.WavAudio} reads a PCM (8/16/24/32-bit) or float WAV file into mono
 *     samples.</li>
 * <li>{@link speechdevice.Microphone} "records" by playing back, in real time, the WAV file named
 *     by the system property {@value speechdevice.Microphone#WAV_PROPERTY}; after its end it
 *     delivers silence until closed. Without the property (or the file) it cannot be opened.</li>
 * <li>{@link speechdevice.SpeechRecognizer} "recognizes" audio by the WAV file it comes from: when
 *     that file has a sidecar text file (the same path + ".txt"), the text is taken as what is
 *     said, spread evenly over the file's length (half the audio heard = the first half of the
 *     text) and cut into utterances at sentence ends (。！？；!?; and line breaks), each of which
 *     ends with an endpoint. Without a sidecar, the WAV file's own comment (the ICMT item of its
 *     LIST INFO chunk) is what is said: it stays with the audio when the file is copied, and
 *     ffmpeg carries an audio file's comment tag into the WAV it converts to. With neither the
 *     result is always empty.</li>
 * </ul>
 */
package speechdevice;
