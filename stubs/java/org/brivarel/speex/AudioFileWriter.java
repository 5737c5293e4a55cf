// Stand-in for the audio file writer base of the org.brivarel.speex codec port (RawWriter extends it),
// which the first commit lacks: hands on to the served pure-Java Speex port (org.xiph.speex).
package org.brivarel.speex;

/**
 * Base of the writers of Speex packets to a file.
 */
public abstract class AudioFileWriter extends org.xiph.speex.AudioFileWriter {
}
