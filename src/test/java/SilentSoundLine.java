/*
 * Provides one mixer whose only source line is 44.1 kHz, 16-bit, stereo, signed, little-endian
 * audio. Its writes sleep for the playing time of the bytes and report them all written. Every
 * other call returns a fixed answer or a type default.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test stand-in for the phone's speaker: the test machine has no sound device, so without it no
 * player of javax.microedition.media can start. It takes the samples in real time and drops them.
 */
public class SilentSoundLine extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "drops sound", "1") {
    };
    static final AudioFormat FORMAT = new AudioFormat(44100, 16, 2, true, false);
    static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, FORMAT);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        // One proxy implements both Mixer and SourceDataLine, so getLine hands back the mixer
        // itself as the line.
        return (Mixer) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Mixer.class, SourceDataLine.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getMixerInfo": return INFO;
                case "getSourceLineInfo": return new Line.Info[] {LINE};
                case "getTargetLineInfo": case "getSourceLines": case "getTargetLines": return new Line[0];
                case "isLineSupported": return ((Line.Info) args[0]).getLineClass().isAssignableFrom(SourceDataLine.class);
                case "getLine": return proxy;
                case "getLineInfo": return LINE;
                case "getFormat": return FORMAT;
                case "getControls": return new Control[0];
                // 44100 serves as the line count, the buffer size and the bytes available, so a
                // writer never finds the line full.
                case "getMaxLines": case "getBufferSize": case "available": return 44100;
                case "write":
                    // Four bytes per frame (two channels of two bytes) at 44100 frames a second;
                    // for example, 17640 bytes sleep 100 ms.
                    Thread.sleep((Integer) args[2] * 1000L / 4 / 44100);
                    return args[2];
                default:
                    Class<?> type = method.getReturnType();
                    // Calls not listed, such as open or start, succeed with true, zero or null.
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : type == long.class ? 0L : type == float.class ? 0f : null;
            }
        });
    }
}
