/*
 * Gives Java Sound one mixer whose lines are fresh Card objects that count written frames and
 * sleep for their play time.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for machines without one (CI): a Java Sound mixer whose output line
 * takes the samples at the pace they would play and drops them. With it the JDK's MIDI
 * synthesizer opens, so MicroEmulator's MMAPI players really play the game's MIDI files.
 */
public class SilentSoundCard extends MixerProvider {

    public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {Card.INFO}; }
    /**
     * Any info, even one not listed, gets a new Card, whereas the MixerProvider contract has an
     * unsupported info throw IllegalArgumentException.
     */
    public Mixer getMixer(Mixer.Info info) { return new Card(); }

    static class Card implements Mixer, SourceDataLine {

        static final Mixer.Info INFO = new Mixer.Info("Silent sound card", "tests", "drops the samples", "1") {};
        private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat(44100, 16, 2, true, false));

        private AudioFormat format = ((DataLine.Info) LINE).getFormats()[0];
        private int bufferSize = 4096;
        private boolean open;
        private boolean running;
        private long frames;

        // the mixer: one output line
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(SourceDataLine.class); }
        public Line getLine(Line.Info info) { return new Card(); }
        public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Mixer.Info getMixerInfo() { return INFO; }

        // the line
        public Line.Info getLineInfo() { return LINE; }
        public void open() { open = true; }
        public void open(AudioFormat format) { open(format, bufferSize); }
        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize > 0 ? bufferSize : this.bufferSize;
            open = true;
        }
        public void close() { open = false; running = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException(control.toString()); }
        /**
         * Listeners are dropped, so no OPEN, START, STOP or CLOSE events are ever sent, unlike a
         * Java Sound line, which notifies its listeners of each change.
         */
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }

        /** Takes the bytes as long as they would take to play. */
        public int write(byte[] bytes, int offset, int length) {
            int count = length / format.getFrameSize();
            frames += count;
            try {
                Thread.sleep((long) (count * 1000 / format.getFrameRate()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return length;
        }
        public void drain() { }
        public void flush() { }
        public void start() { running = true; }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        public int available() { return bufferSize; }
        public int getFramePosition() { return (int) frames; }
        public long getLongFramePosition() { return frames; }
        public long getMicrosecondPosition() { return (long) (frames * 1000000 / format.getFrameRate()); }
        public float getLevel() { return 0; }
    }
}
