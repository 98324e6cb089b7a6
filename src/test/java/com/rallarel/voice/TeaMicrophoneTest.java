/*
 * Tests TeaMicrophone against Robolectric's AudioRecord, whose sample source each test can
 * replace. poll returns 0 while a frame is filling and 1 when a whole frame is ready in samples().
 * It returns -1 when not capturing or after a failed read.
 */
package com.rallarel.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class TeaMicrophoneTest {
  private short next;

  @After public void clearSource() {
    ShadowAudioRecord.clearSource();
  }

  @Test public void shortReadsFillWholeFramesInOrder() {
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        // Each read gives at most 700 samples, counting up from next so their order can be
        // checked.
        int count = Math.min(size, 700);
        for (int index = 0; index < count; ++index) data[offset + index] = next++;
        return count;
      }
    });
    TeaMicrophone microphone = new TeaMicrophone();
    assertTrue(microphone.start());
    assertEquals(0, microphone.poll());
    assertEquals(0, microphone.poll());
    // poll reads once per call: 700 + 700 + 520 = 1920 samples fill the frame on the third call.
    assertEquals(1, microphone.poll());
    short[] frame = microphone.samples();
    for (int index = 0; index < frame.length; ++index) assertEquals(index, frame[index]);
    assertEquals(0, microphone.poll());
    // samples() returned the buffer that poll keeps filling, so the next frame's first sample,
    // 1920, has replaced 0.
    assertEquals(1920, frame[0]);
    microphone.close();
  }

  @Test public void failedReadAndCloseEndCapture() {
    TeaMicrophone microphone = new TeaMicrophone();
    assertEquals(-1, microphone.poll());
    assertTrue(microphone.start());
    microphone.close();
    assertEquals(-1, microphone.poll());
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        return AudioRecord.ERROR_INVALID_OPERATION;
      }
    });
    assertTrue(microphone.start());
    // A read error ends capture, and capture stays ended after the source is cleared.
    assertEquals(-1, microphone.poll());
    ShadowAudioRecord.clearSource();
    assertEquals(-1, microphone.poll());
  }
}
