// Stand-in for the streaming library's NV21Convertor (camera NV21 frames to the encoder's colour
// format). Callers name it only in VideoSource's encoder hook; no camera frames are converted here.
package net.ixvaza.streaming.hw;

public class NV21Convertor {
}
