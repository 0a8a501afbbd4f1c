import ddf.minim.AudioListener;
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.BeatDetect;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class GrooveFlakes01 extends PApplet {

//////////////////////////////////// Controls ////////////////////////////////////
int winRes = 512; //initial window res
int terrainSize = 2; //size of the space to move through
/**
 * These are drawn once per run, so every launch gets different noise and motion.
 */
float noiseFreq = random(2, 6); //frequency of random noise, smaller number larger noise
float noiseAmp = random(3, 6); //amplitude of random change //smaller number less condensed flakes (works well with gravity)
/**
 * With noiseAmp 4, gravity is 2 units of downward drift a frame.
 */
float gravity = noiseAmp/2; //amount to subtract from each vertical pixel in random pass
int numFlakes = 3000; //number of flake objects to instantiate

//flake shape and color defaults
float kickFlakeSize = 2; //defaults for base size of each flake type
float snareFlakeSize = 2;
float hatFlakeSize = 2;
float snowSize = 4;
float beatScale = 4; //size increase on beat hit
int sky = color(0, 0, 0); //background sky color
int snow = color(255, 255, 255); //base snow color
int kickCol = color(255, 0, 0); //kick drum color
int snareCol = color(0, 255, 0); //snare drum color
int hatCol = color(255, 255, 0); //high hat color
//////////////////////////////////////////////////////////////////////////////////

int depth = winRes;
Flake [] flakes = new Flake [numFlakes];
PImage imageX;
PImage imageY;
PImage imageZ;
/**
 * With the defaults this is 512*2=1024, so center is 512. Flakes live in 0..res while the noise
 * images are only winRes wide.
 */
int res = winRes*terrainSize;
float center = res/2;
float [] cEye = {center, center, center};

//audio
Minim minim;
AudioPlayer song;
BeatDetect beat;
BeatListener bl;
float kickSize, snareSize, hatSize;

//text
PFont fontA;

public void settings() {
  size(768, 512, P3D);
  smooth();
}

public void setup() {
  fontA = createFont("Arial", 32, true);
  frameRate(30);

  imageX = createImage(winRes, winRes, ARGB);
  imageY = createImage(winRes, winRes, ARGB);
  imageZ = createImage(winRes, winRes, ARGB);

  makePerlin(imageX, noiseFreq); //generate a perlin noise image for each
  makePerlin(imageY, noiseFreq);
  makePerlin(imageZ, noiseFreq);


  for (int i = 0; i < numFlakes; i++) { //create each snowflake and set intial properties
    flakes[i] = new Flake(imageX, imageY, imageZ, snow, kickCol, snareCol, hatCol, kickFlakeSize, snareFlakeSize, hatFlakeSize, snowSize, gravity, noiseAmp);
  }
  
  //creates minim object, loads and starts the stream
  minim = new Minim(this);
  // The stream URL can be overridden with the "stream" system property. The 2048 buffer size also
  // sets the BeatDetect size below.
  song = minim.loadFile(System.getProperty("stream", "http://streamer-ntc-aa08.somafm.com:80/stream/1018"), 2048);
  song.play();
  
  //create BeatDetect obj and set its sensitivity
  beat = new BeatDetect(song.bufferSize(), song.sampleRate());
  beat.setSensitivity(10);
  bl = new BeatListener(beat, song);
  box(1, 1, 1);

}


public void draw() {

//audio/beat detect
 if (beat.isKick()){
   kickSize = (kickFlakeSize*beatScale);
 }
 if (beat.isSnare()){
   snareSize = (snareFlakeSize*beatScale);
 }
 if (beat.isHat()){
   hatSize = (hatFlakeSize*beatScale);
 }

  background(sky);
  rotateX(PI); //invert y axis so that positive is up instead of down (y axis points down for some reason)
  translate(0, -height, 0);
  float fov = PI/2.0f; //change the variables below to change perspective
  float cameraZ = (height/2.0f) / tan(fov/2.0f);
  perspective(fov, parseFloat(width)/parseFloat(height), cameraZ/10.0f, cameraZ*10.0f);

  float angle = map(mouseX, 0, width, 0, TWO_PI); //horizontal mouse position turns the view around the eye
  float lookX = cEye[0] + cos(angle) * winRes; //point to look at, offset from the eye
  float lookZ = cEye[2] + sin(angle) * winRes;
  // Vertical mouse position moves the look target from 0 to twice the window height.
  float lookY = map(mouseY, 0, height, 0, height*2);

  camera(cEye[0], cEye[1], cEye[2], lookX, lookY, lookZ, 0.0f, -1.0f, 0.0f); //eye position, viewer center, and up

  stroke(128, 128, 128); //draw "box" that snowflakes are contained in
  line(0, 0, 0, res, 0, 0);
  line(0, 0, 0, 0, 0, res);
  line(res, 0, res, res, 0, 0);
  line(res, 0, res, 0, 0, res);

  line(0, res, 0, res, res, 0);
  line(0, res, 0, 0, res, res);
  line(res, res, res, res, res, 0);
  line(res, res, res, 0, res, res);

  for (int i = 0; i < numFlakes; i++) { //iterate through array of flakes and run the flake.run() function
    flakes[i].run();
  }
  
  displayText();
  
  // Beat sizes decay by 10% a frame and are clamped to 1..beatScale. A kick sets 2*4=8, which
  // shows for one frame, then 4, 3.6, 3.24 and so on down to 1. The starting value of 0 becomes 1
  // after the first frame.
  kickSize = constrain((kickSize*.9f), 1, beatScale);
  snareSize = constrain((snareSize*.9f), 1, beatScale);
  hatSize = constrain((hatSize*.9f), 1, beatScale);

}

 
@Override
public void stop() {
  // Close the player before stopping Minim, then let PApplet finish its own shutdown.
  song.close();
  minim.stop();
  super.stop();
}

public void displayText(){
  fill(255,128f);
  String title = "GrooveFlakes";
  String credit = "Powered by GrooveSalad";
  String site = "somaFM.com";
  textFont(fontA);
  pushMatrix();
  translate(center,center,center*1.5f);
  rotateX(-PI);
  text(title, 0,0,0);
  translate(0,20, 0);
  scale(.5f,.5f,.5f);
  text(credit, 0,0,0);
  translate(0,30, 0);
  text(site, 0,0,0);
  popMatrix();
  
  
  
}

public void keyPressed(){
    if (key == 'p'){
      saveFrame("GrooveFlakes-####.jpg");
      println("Screengrab!");
  }
}

class BeatListener implements AudioListener{
  private BeatDetect beat;
  private AudioPlayer source;
  
  BeatListener(BeatDetect beat, AudioPlayer source){
    this.source = source;
    this.source.addListener(this);
    this.beat = beat;
  }
  
  /**
   * Both callbacks analyse source.mix and ignore the buffers they are passed.
   */
  public void samples(float[] samps){
    beat.detect(source.mix);  
  }
  
  public void samples(float[] sampsL, float[] sampsR){
    beat.detect(source.mix);  
  }
}



class Flake {

  float x, y, z;
  float rx, ry, rz;
  float randX, randY, randZ;
  String[] types = {
    "kick", "snare", "hat", "snow", "snow", "snow"
  };
  String type = "";
  float dia;
  PImage imageX, imageY, imageZ; 
  int snow, kickCol, snareCol, hatCol; 
  float kickFlakeSize;
  float snareFlakeSize;
  float hatFlakeSize;
  float snowSize;
  float gravity;
  float noiseAmp;

  //constructor
  Flake(PImage imageX, PImage imageY, PImage imageZ, int snow, int kickCol, int snareCol, int hatCol, float kickFlakeSize, float snareFlakeSize, float hatFlakeSize, float snowSize, float gravity, float noiseAmp) {

    this.imageX = imageX;
    this.imageY = imageY;
    this.imageZ = imageZ;
    this.snow = snow;
    this.kickCol = kickCol;
    this.snareCol = snareCol;
    this.hatCol = hatCol;
    this.kickFlakeSize = kickFlakeSize;
    this.snareFlakeSize = snareFlakeSize;
    this.hatFlakeSize = hatFlakeSize;
    this.snowSize = snowSize;
    this.gravity = gravity;
    this.noiseAmp = noiseAmp;
    x = random(0, res);
    y = random(0, res);
    z = random(0, res);
    rx = random(0, TWO_PI);
    ry = random(0, TWO_PI);
    rz = random(0, TWO_PI);
    // random(0,6) never reaches 6, so the index is 0..5. Half the flakes are snow and one in six
    // is each drum.
    type = types[parseInt(random(0, 6))];
  }

  public void render() {

    //add the random values to the pos of the flake while pulling down
    x+= randX;
    y = y + randY - gravity;
    z+= randZ;
    //set the rotation amount
    rx+= (PI/60);
    ry+= (PI/60);
    rz+= (PI/60);

    pushMatrix();

    translate(x, y, z);
    rotateX(rx);
    rotateY(ry);
    rotateZ(rz);
    flakeMesh();

    popMatrix();

    // The wrap happens after drawing, so a flake can be drawn once just outside the box.
    if (y < (0)) { //jump flake to top (cylindrical universe)
      y = res;
    } else if (y > res) { //jump flake to bottom 
     y = 0;
    }

    if (x < (0)) {
      x = res;
    } else if (x > res) {
      x = 0;
    }

    if (z < (0)) {
      z = res;
    } else if (z > res) {
      z = 0;
    }
  }

  public void rand() {
    //scale the flake x,y,z coords to search the image space by converting pixel values
    float sx = map(x, 0, res, 0, winRes);
    float sy = map(y, 0, res, 0, winRes);
    float sz = map(z, 0, res, 0, winRes);

    //flip h and v
    int colorX = imageX.get(parseInt(sz), parseInt(sy)); //get color of each pixel of each image on each flake frame
    int colorY = imageY.get(parseInt(sx), parseInt(sz));
    int colorZ = imageZ.get(parseInt(sx), parseInt(sy));

    // Mid grey (about 128) gives roughly zero velocity on that axis.
    float normX = map(brightness(colorX), 0, 255, -1, 1); //map the brightness of each pixel to a -1..1 range
    float normY = map(brightness(colorY), 0, 255, -1, 1); //vector values become a velocity instead of a direction
    float normZ = map(brightness(colorZ), 0, 255, -1, 1);

    float sizeScale = 1;
    // These == checks work only because type always holds one of the literal strings from types.
    if (type == "kick"){
      sizeScale = kickSize;
    }
    if (type == "snare"){
      sizeScale = snareSize;
    }
    if (type == "hat"){
      sizeScale = hatSize;
    }

    // Beat-driven flakes scale their noise velocity by the current beat size, so they move faster
    // on a hit.
    randX = normX*noiseAmp*sizeScale;
    randY = normY*noiseAmp*sizeScale;
    randZ = normZ*noiseAmp*sizeScale;
  }

  public void flakeMesh() {
    
    // Flakes within center/2 (256) of the middle are full colour. The colour fades linearly to
    // black at 1.5*center (768) and beyond.
    float amount = map(constrain(dist(x,y,z,center,center,center)-(center/2), 0, center), 0, center, 0, 1);
    int black = color(0, 0, 0);
    stroke(lerpColor(snow,black,amount));
    strokeWeight(1);
   
    
    dia = snowSize;
    if (type == "kick") {
      // Drum flakes use size times beat size, so they range from 2 to 8. Snow keeps a fixed
      // snowSize.
      dia = kickFlakeSize*kickSize;
      stroke(lerpColor(kickCol,black,amount));
    }
    if (type == "snare") {
      dia = snareFlakeSize*snareSize;
      stroke(lerpColor(snareCol,black,amount));
    }  
    if (type == "hat") {
      dia = hatFlakeSize*hatSize;
      stroke(lerpColor(hatCol,black,amount));
    }
    
    //define the shape of the polygon by plotting points for x and y passed into vertex()
    float [] xs = { 
      0, .75f, 1, .75f, 0, -.75f, -1, -.75f
    };
    float [] ys = { 
      -1, -.75f, 0, .75f, 1, .75f, 0, -.75f
    };

    pushMatrix();
    scale(dia);
    beginShape(LINES);
    // This draws eight spokes, one from the centre to each of the points listed above.
    for (int i = 0; i < xs.length; i++) { //draw a line from the center to each point, scaled by dia
      vertex(0, 0, 0);
      vertex(xs[i], ys[i], 0);
    }
    endShape();
    popMatrix();
  }

  public void run() { //run the necessary functions for this class
    // The velocity is recomputed from the current position before the move is applied.
    rand();
    render();
  }
}

public void makePerlin(PImage image, float freq) {
  // Each call reseeds the noise, so the three images differ from one another.
  noiseSeed(parseInt(random(0,1000)));
  for (int i = 0; i < res; i++) {
    for (int j = 0; j < res; j++) {
    
      // The noise input spans 0..freq across the image, so a larger freq packs in more variation.
      image.set(i, j, color(parseInt(map(noise(map(i, 0, res, 0, freq), map(j, 0, res, 0, freq)), 0, 1, 0, 255)))); //input frequency, add noise, map to b/w values
    
    }
  }
}

  public static void main(String[] args) {
    PApplet.main(new String[] { "--bgcolor=#ece9d8", "GrooveFlakes01" });
  }
}
