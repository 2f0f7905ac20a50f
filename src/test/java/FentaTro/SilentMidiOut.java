/*
 * The provider describes a single device through INFO and hands out a new Port for each request.
 * The Port is both the synthesizer and its own receiver, so whatever is sent to it ends in an
 * empty send. It reports no channels, instruments or soundbank. Its only state is an open flag,
 * kept separately in each instance.
 */
package FentaTro;

import java.util.Collections;
import java.util.List;
import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

/*
 * Test stand-in for a sound card: a synthesizer that takes the music and makes no sound, so that
 * MicroEmulator's MIDI players can start and stop on a machine without audio. Java Sound finds it
 * through META-INF/services and, listed first, takes it as the default synthesizer.
 */
public final class SilentMidiOut extends MidiDeviceProvider
{
    /**
     * The empty subclass body is needed because MidiDevice.Info's constructor is protected. Every
     * Port returns this same object, so identity checks against it match.
     */
    static final MidiDevice.Info INFO = new MidiDevice.Info("Silent MIDI out", "tests", "plays nothing", "1") { };

    public MidiDevice.Info[] getDeviceInfo()
    {
        return new MidiDevice.Info[] {INFO};
    }

    public MidiDevice getDevice(MidiDevice.Info info)
    {
        // The info argument is ignored: every call, whatever it asks for, gets a new Port whose
        // open flag starts false.
        return new Port();
    }

    static final class Port implements Synthesizer, Receiver
    {
        private boolean open;

        public Info getDeviceInfo() { return INFO; }
        public void open() { open = true; }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        /**
         * Under the MidiDevice contract, -1 means the device keeps no timestamps.
         */
        public long getMicrosecondPosition() { return -1; }
        /**
         * Under the MidiDevice contract, -1 means any number of receivers may be handed out.
         */
        public int getMaxReceivers() { return -1; }
        public int getMaxTransmitters() { return 0; }
        /**
         * Returns the Port itself, so every message sent to it goes to the empty send below.
         */
        public Receiver getReceiver() { return this; }
        public List<Receiver> getReceivers() { return Collections.emptyList(); }
        public Transmitter getTransmitter() { throw new UnsupportedOperationException(); }
        public List<Transmitter> getTransmitters() { return Collections.emptyList(); }
        /**
         * Drops every message, whatever its time stamp.
         */
        public void send(MidiMessage message, long timeStamp) { }
        public int getMaxPolyphony() { return 1; }
        public long getLatency() { return 0; }
        /**
         * With no channels, callers that send notes per channel find nothing to address.
         */
        public MidiChannel[] getChannels() { return new MidiChannel[0]; }
        public VoiceStatus[] getVoiceStatus() { return new VoiceStatus[0]; }
        public boolean isSoundbankSupported(Soundbank soundbank) { return false; }
        public boolean loadInstrument(Instrument instrument) { return false; }
        public void unloadInstrument(Instrument instrument) { }
        public boolean remapInstrument(Instrument from, Instrument to) { return false; }
        public Soundbank getDefaultSoundbank() { return null; }
        public Instrument[] getAvailableInstruments() { return new Instrument[0]; }
        public Instrument[] getLoadedInstruments() { return new Instrument[0]; }
        public boolean loadAllInstruments(Soundbank soundbank) { return false; }
        public void unloadAllInstruments(Soundbank soundbank) { }
        public boolean loadInstruments(Soundbank soundbank, Patch[] patches) { return false; }
        public void unloadInstruments(Soundbank soundbank, Patch[] patches) { }
    }
}
