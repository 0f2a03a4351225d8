import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;

/*
 * Runs the sketch in its window (a display is needed: xvfb-run in CI),
 * stops its draw loop, then feeds camera frames through captureEvent,
 * keys through keyPressed and draws with draw(), as the program does.
 */
public class DelayVideoTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  DelayVideo sketch;
  String label;  // the last label drawn
  int fed;       // frames fed so far
  Runnable duringDraw;  // runs once, as draw sets its first pixel

  @Before
  public void start() throws Exception {
    sketch = new DelayVideo() {
      public void text(String str, float x, float y) {
        label = str;
        super.text(str, x, y);
      }
      public void set(int x, int y, int c) {
        Runnable r = duringDraw;
        duringDraw = null;
        if (r != null) r.run();
        super.set(x, y, c);
      }
    };
    PApplet.runSketch(new String[] { "--sketch-path=" + folder.getRoot(), "DelayVideo" }, sketch);
    for (int i = 0; sketch.frameCount < 2 && i < 1000; i++) Thread.sleep(10);
    sketch.noLoop();
    Thread.sleep(100);
  }

  @After
  public void stop() {
    sketch.dispose();
    sketch.frame.dispose();
  }

  // the camera's current pixels go in as a frame through captureEvent
  void capture() {
    sketch.captureEvent(sketch.camera);
    fed++;
  }

  // one camera frame of one colour
  void feed(int rgb) {
    Arrays.fill(sketch.camera.pixels, 0xff000000 | rgb);
    capture();
  }

  // frame i is red 2i+1: Processing's copy() into the ring may take 1 off
  void feedFrame() {
    feed((2 * fed + 1) << 16);
  }

  void fillRing() {
    for (int i = 0; i < 80; i++) feedFrame();
  }

  void key(int code) {
    sketch.keyCode = code;
    sketch.keyPressed();
  }

  // which frame the drawn window shows at x, y
  int shown(int x, int y) {
    return ((sketch.get(x, y) >> 16) & 0xff) / 2;
  }

  // how many frames newer than the oldest in the ring that is
  int offset(int x, int y) {
    return shown(x, y) - (fed - 80);
  }

  @Test
  public void setupStartsTheCameraAndItsFramesFillTheRing() throws Exception {
    stop();
    System.setProperty("capture.dir", "stubs/frames");
    try {
      start();
    } finally {
      System.clearProperty("capture.dir");
    }
    Thread.sleep(500);
    assertNotEquals(0, sketch.timeBuffer[0].pixels[0]);
  }

  @Test
  public void centreShowsOldestFrameAndRingWraps() throws Exception {
    fillRing();
    sketch.draw();
    assertEquals(0, shown(120, 80));
    assertEquals(0, shown(130, 85));
    assertTrue(shown(60, 80) > 0);
    assertTrue(shown(0, 0) > shown(60, 80));
    for (int i = 0; i < 5; i++) feedFrame();
    sketch.draw();
    assertEquals(5, shown(120, 80));

    // a frame that the camera's thread delivers mid-draw waits for draw, and is kept
    feedFrame();
    Thread camera = new Thread(this::feedFrame);
    duringDraw = () -> {
      camera.start();
      try { camera.join(500); } catch (InterruptedException e) { }
    };
    sketch.draw();
    camera.join();
    assertEquals(6, shown(120, 80));
    assertTrue(sketch.newFrame);
  }

  @Test
  public void keysOneToFourSwitchTheMap() {
    fillRing();
    key('2');
    sketch.draw();
    assertEquals(0, offset(120, 40));
    assertEquals(78, offset(0, 40));
    assertEquals(78, offset(239, 150));

    key('3');
    feedFrame();
    sketch.draw();
    assertEquals(0, offset(10, 0));
    assertEquals(78, offset(200, 159));

    key('1');
    feedFrame();
    sketch.draw();
    assertEquals(0, offset(120, 80));
    assertTrue(offset(0, 80) > offset(60, 80));

    // the current frame: left half black, right half white
    Arrays.fill(sketch.camera.pixels, 0xff000000);
    for (int y = 0; y < 160; y++) Arrays.fill(sketch.camera.pixels, y * 240 + 120, y * 240 + 240, 0xffffffff);
    capture();
    key('4');
    sketch.draw();
    assertEquals(0, offset(10, 80));
    assertEquals(78, offset(200, 80));
  }

  @Test
  public void mouseModeCentresTheCircleOnTheMouse() {
    fillRing();
    key('6');
    sketch.mouseX = 30;
    sketch.mouseY = 40;
    sketch.draw();
    assertEquals(0, offset(30, 40));
    assertTrue(offset(120, 80) > 0);
    assertEquals("Circular mouse -", label);

    key('5');
    sketch.mouseX = 200;
    feedFrame();
    sketch.draw();
    assertEquals(0, offset(30, 40));
    assertEquals("Circular center -", label);

    for (char k : "234".toCharArray()) {
      key('6');
      key(k);
      feedFrame();
      sketch.draw();
      assertTrue(label, label.endsWith(" center -"));
    }
  }

  @Test
  public void shiftSavesDrawnFramesUntilPressedAgain() throws Exception {
    File delay = new File(folder.getRoot(), "delay");
    fillRing();
    key(PApplet.SHIFT);
    sketch.draw();
    File[] saved = delay.listFiles();
    assertEquals(1, saved.length);
    assertTrue(saved[0].getName().matches("\\d{4}\\.tif"));
    assertEquals(176, ImageIO.read(saved[0]).getHeight());

    saved[0].delete();
    key(PApplet.SHIFT);
    feedFrame();
    sketch.draw();
    assertEquals(0, delay.list().length);
  }

  @Test
  public void labelNamesMapModeAndSaving() {
    fillRing();
    sketch.draw();
    assertEquals("Circular center -", label);
    key('2');
    key('6');
    key(PApplet.SHIFT);
    feedFrame();
    sketch.draw();
    assertEquals("Left+Right mouse Saving", label);
    key('3');
    feedFrame();
    sketch.draw();
    assertEquals("Bottom to Top center Saving", label);
    key('4');
    key(PApplet.SHIFT);
    feedFrame();
    sketch.draw();
    assertEquals("Image Brightness center -", label);
  }

  @Test
  public void lerpCol16WeightsFirstColourByAmount() {
    int red = sketch.color(160, 0, 0);
    int blue = sketch.color(0, 0, 160);
    assertEquals(sketch.color(150, 0, 0), sketch.lerpCol16(red, blue, 15));
    assertEquals(sketch.color(0, 0, 150), sketch.lerpCol16(red, blue, 0));
    assertEquals(sketch.color(50, 0, 100), sketch.lerpCol16(red, blue, 5));
  }
}
