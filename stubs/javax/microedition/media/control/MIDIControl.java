/*
 * Stand-in for JSR-135's MIDIControl, which MicroEmulator 2.0.4 lacks. The game only casts a
 * player's control to this type and stores it, so the interface has no members.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {
}
