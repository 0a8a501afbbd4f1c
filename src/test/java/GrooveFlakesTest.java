/*
 * Runs the GrooveFlakes01 sketch once for the whole class, with an MP3 served from a local HTTP
 * server and its URL passed in the "stream" system property. The tests then read the sketch's
 * fields and camera from the test thread. Because the sketch draws on its own thread, waitFrames
 * and hold poll frameCount to stay in step with it. All tests share one sketch, so a test that
 * pauses drawing calls loop() again before it returns. escQuitsCleanly runs main() in a child JVM,
 * so Esc can end that JVM without ending this one.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import processing.opengl.PGraphicsOpenGL;

//starts the real sketch once, with stubs/groove.mp3 served as its stream
public class GrooveFlakesTest {
  static HttpServer server;
  static File sketchPath;
  static GrooveFlakes01 sketch;

  @BeforeClass
  public static void start() throws Exception {
    byte[] mp3 = Files.readAllBytes(Paths.get("stubs/groove.mp3"));
    // port 0 lets the system pick a free port, which is read back for the stream URL
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/groove.mp3", exchange -> {
      // the declared length matches the body, so the client knows where the stream ends
      exchange.sendResponseHeaders(200, mp3.length);
      exchange.getResponseBody().write(mp3);
      exchange.close();
    });
    server.start();
    // set before the sketch is created, and handed on to the child JVM in escQuitsCleanly
    System.setProperty("stream", "http://127.0.0.1:" + server.getAddress().getPort() + "/groove.mp3");
    // a fresh sketch path, so the screengrab count in pSavesAScreengrab starts from zero
    sketchPath = Files.createTempDirectory("grooveflakes").toFile();
    sketch = run(sketchPath);
    waitFrames(5);
  }

  @AfterClass
  public static void stopServer() {
    sketch.dispose();
    server.stop(0);
  }

  static GrooveFlakes01 run(File path) {
    GrooveFlakes01 s = new GrooveFlakes01();
    // runSketch starts the sketch on its own thread and returns without waiting, hence waitFrames
    // after each run
    PApplet.runSketch(new String[] {"--sketch-path=" + path, "GrooveFlakes01"}, s);
    return s;
  }

  static void waitFrames(int n) throws InterruptedException {
    int end = sketch.frameCount + n;
    // polls every 100 ms for at most 600 tries, about 60 seconds; e.g. frameCount 12 and n 5 waits
    // until it reaches 17
    for (int i = 0; i < 600 && sketch.frameCount < end; i++) Thread.sleep(100);
    assertTrue("the sketch draws", sketch.frameCount >= end);
  }

  //noLoop(), then wait until no frame is being drawn
  static void hold() throws InterruptedException {
    sketch.noLoop();
    int f;
    // stops only after a full 300 ms with no new frame, so a frame in progress at noLoop() has
    // finished before positions are read
    do {
      f = sketch.frameCount;
      Thread.sleep(300);
    } while (f != sketch.frameCount);
  }

  static float[] positions() {
    // x, y and z are interleaved, so flake i starts at index 3*i
    float[] p = new float[sketch.numFlakes * 3];
    for (int i = 0; i < sketch.numFlakes; i++) {
      p[3*i] = sketch.flakes[i].x;
      p[3*i+1] = sketch.flakes[i].y;
      p[3*i+2] = sketch.flakes[i].z;
    }
    return p;
  }

  @Test
  public void flakesDriftAndWrapInsideTheBox() throws Exception {
    hold();
    float[] before = positions();
    sketch.loop();
    waitFrames(30);
    hold();
    float[] after = positions();
    sketch.loop();
    int moved = 0;
    for (int i = 0; i < after.length; i++) {
      if (after[i] != before[i]) moved++;
      assertTrue("inside the box: " + after[i], after[i] >= 0 && after[i] <= sketch.res);
    }
    // more than half the coordinates must change; e.g. 300 values need at least 151
    assertTrue("flakes moved: " + moved, moved > after.length / 2);
  }

  @Test
  public void streamBeatsSwellTheirFlakes() throws Exception {
    float kick = 0, snare = 0, hat = 0;
    // samples every 10 ms, up to 500 times, stopping early once all three maxima exceed 1
    for (int i = 0; i < 500 && (kick <= 1 || snare <= 1 || hat <= 1); i++) {
      kick = Math.max(kick, sketch.kickSize);
      snare = Math.max(snare, sketch.snareSize);
      hat = Math.max(hat, sketch.hatSize);
      Thread.sleep(10);
    }
    assertTrue("kick " + kick, kick > 1);
    assertTrue("snare " + snare, snare > 1);
    assertTrue("hat " + hat, hat > 1);
  }

  //x of the camera's look direction after the mouse moves to x
  static float lookX(int x) throws InterruptedException {
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.MOVE, 0, x, sketch.height/2, 0, 0));
    waitFrames(3);
    // the negated m20 entry of the camera matrix is taken as the x of the look direction
    return -((PGraphicsOpenGL) sketch.g).camera.m20;
  }

  @Test
  public void mouseTurnsTheView() throws Exception {
    float left = lookX(0);
    float middle = lookX(sketch.width/2);
    assertTrue("left " + left + ", middle " + middle, left > 0.5f && middle < -0.5f);
  }

  @Test
  public void pSavesAScreengrab() throws Exception {
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, 'p', 80));
    waitFrames(5);
    String[] grabs = sketchPath.list((dir, name) -> name.matches("GrooveFlakes-\\d{4}\\.jpg"));
    assertEquals(1, grabs.length);
  }

  //Esc in a sketch of its own: the JVM ends by itself, with no error
  @Test
  public void escQuitsCleanly() throws Exception {
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    File log = new File(sketchPath, "quit.log");
    // same classpath and stream; the quit subfolder becomes the child's sketch path
    Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
        "-Dstream=" + System.getProperty("stream"), GrooveFlakesTest.class.getName(), sketchPath + "/quit")
        .redirectErrorStream(true).redirectOutput(log).start();
    boolean ended = p.waitFor(60, TimeUnit.SECONDS);
    // kills the child if it is still running; an unfinished child already fails the check below
    p.destroyForcibly();
    String out = new String(Files.readAllBytes(log.toPath()));
    assertTrue("quit in time: " + out, ended);
    assertEquals(out, 0, p.exitValue());
    assertFalse(out, out.contains("Exception"));
  }

  public static void main(String[] args) throws Exception {
    sketch = run(new File(args[0]));
    waitFrames(5);
    // main then returns, so the JVM ends only if the sketch shuts itself down on Esc
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, (char) PApplet.ESC, PApplet.ESC));
  }
}
