/*
 * Runs one level of a ball-launching game on libGDX with Box2D. The player drags from a fixed
 * start point and releases to fire a ball in a world with no gravity, and scores when the ball
 * touches a goal line inside a rotated frame with one open side, placed at random. Each frame,
 * render calls update, which refreshes power counts and ad readiness from game.requestHandler and
 * dispatches on state, and then draw, which paints the HUD, the world and an overlay for the
 * current state. updatePlaying feeds input to handleAiming, steps the world, switches off bodies
 * the eraser queued and syncs sprites, while a contact listener plays sounds and sets levelWon or
 * resetRequested for the next frame. setupLevel, spawnPlayers and spawnDynamicObstacles build a
 * level, and updateLevelComplete tears it down and builds the next; pixels and Box2D metres are
 * converted through PPM.
 */
package com.seltaza.bouncer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.EdgeShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Random;

import com.badlogic.gdx.audio.Sound;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.FixtureDef;

/**
 * All level state lives in fields that the methods read and write directly: platform geometry and
 * bodies, per-level target flags, power-up flags, scratch vectors for input, and button rectangles
 * in virtual coordinates.
 */
public class GameScreen extends ScreenAdapter {

    /**
     * A new sprite is made in setupLevel for every level, and placePlatform sets its position and
     * rotation.
     */
    private Sprite platformSprite;
    /**
     * Bottom-left pixel corner of the unrotated platform box; every derived shape rotates about
     * the box centre computed from it.
     */
    private float platformX, platformY;
    /**
     * platformAngle is in degrees and is converted to radians only where a Box2D body is rotated.
     */
    private float platformWidth, platformHeight, platformAngle;
    /**
     * A thin strip near the platform's open side, used only by isPlacementValid to test whether a
     * placement fits.
     */
    private Polygon platformShape;
    /**
     * Each target body exists only while its has* flag is set, and every use of one of them is
     * guarded by that flag.
     */
    private Body platformBody, starBody, gemBody, bonusBody, movingBody;
    /**
     * floorBody is the four-edge boundary of the level, goalLineBody is the scoring edge, and
     * goalMarkerBody is an inactive box whose centre gives the ball position when a level ends.
     */
    private Body floorBody, goalLineBody, goalMarkerBody;
    /**
     * levelActive is true from touching the ball until the finger lifts (the shot is armed);
     * ballLaunched is true from release until the ball stops or the level is won.
     */
    private boolean levelActive, ballLaunched;
    /**
     * Radius in pixels of the aiming circle: a drag point farther from aimStart is pulled onto
     * this circle, and the circle is drawn in renderWorld.
     */
    private final float bounceLimit = 175f;
    private Sprite starSprite, gemSprite;
    /**
     * Set by the contact listener during a world step and acted on by updatePlaying on a later
     * frame.
     */
    boolean levelWon = false;
    /**
     * Drag distance in pixels, 0 to bounceLimit; syncSprites uses it to scale the speed below
     * which a shot counts as stopped.
     */
    private float aimPower = 0f;
    /**
     * Rolled again on every placePlatform attempt and cleared in updateLevelComplete before the
     * next level is built.
     */
    private boolean hasStar = false, hasMovingTarget = false, hasGem = false, hasBonus = false;
    // 1 playing, 2 paused, 3 level complete, 4 game over
    int state;
    /**
     * Gives access to the shared SpriteBatch and to requestHandler, which carries the string
     * messages and the power counts.
     */
    BouncerGame game;
    private final OrthographicCamera camera;
    private final Random random;
    // pixels per Box2D metre
    private final float PPM = 64.0f;
    /**
     * Keeps the level-end block in updatePlaying to one run per goal; it is reset when the next
     * level starts or when the ball is re-armed.
     */
    private boolean levelEndHandled = false;

    /**
     * Polled in update until it turns true, and cleared whenever a power is used, so the get-power
     * buttons stay hidden until the handler reports readiness again.
     */
    private boolean rewardAdReady = false;
    
    /**
     * Camera viewport size; all touch tests and draw coordinates in this class use these units.
     */
    public static final float VIRTUAL_WIDTH = 720;
    public static final float VIRTUAL_HEIGHT = 1465;
    private boolean showingHelp = false;
    
    /**
     * At most one power is active at a time: each activation branch in handleAiming requires the
     * other two to be off.
     */
    private boolean eraserActive = false;
   private boolean denserActive = false;
   private boolean tracerActive = false;
   /**
    * Static and overwritten on every update from requestHandler, so the values are shared by all
    * instances and local decrements last only until the next frame.
    */
   private static int tracerCount = 0;
   private static int denserCount = 0;
   private static int eraserCount = 0;
   /**
    * Set to the virtual size in the constructor; the physics boundary and every spawn range derive
    * from these two values.
    */
   float levelWidth; 
   float levelHeight; 
   private final Sprite playerSprite;
   private final Sprite traceSprite;
   private final Sprite bonusSprite;
   private final Sprite denserSprite;
    private final Sprite eraserSprite;
    /**
     * Depending on the method, these hold either the ball's centre or its sprite corner, so check
     * each use before changing one.
     */
    private float ballX, ballY;
    private Vector2 shotVelocity;
    private final ShapeRenderer shapeRenderer;
    /**
     * Fixed start point at (levelWidth / 2, levelHeight / 4), which is (360, 366.25) for the
     * virtual size.
     */
    private final Vector2 aimStart;
    /**
     * Starts as the same object as aimStart; handleAiming assigns it a fresh copy, so aimStart is
     * never changed through it.
     */
    private Vector2 aimEnd; // Updated while aiming
    /**
     * First pointer in virtual coordinates, reused by every method that checks button touches.
     */
    private final Vector3 touchPoint3;
    /**
     * Second pointer, so a power button can be pressed with another finger while the first one is
     * aiming.
     */
    private final Vector3 touchPointB;
    /**
     * Aim point after clamping to the circle; it is also the end of the thin aim line drawn in
     * renderWorld.
     */
    private final Vector2 touchPoint;
    /**
     * Velocity of the moving target in metres per second, starting at 3 to the right; its sign
     * flips at the edges and the field keeps its direction from one level to the next.
     */
    private final Vector2 floorVelocity;
    /**
     * Set by the contact listener when the tracer shot hits the goal line, and handled at the
     * start of the next updatePlaying.
     */
    private boolean resetRequested;
    private final World world;
    /**
     * playerBody is the real ball, and shotBody is the tracer preview ball made with the same body
     * and fixture definitions.
     */
    private final Body playerBody;
    private final Body shotBody;
    private final Rectangle pauseButton;
    private final Rectangle helpButton;
    private final Rectangle resumeButton;
    private final Rectangle quitButton;
    private final Rectangle nextLevelButton;
    private final Rectangle backButton;
    private final Rectangle continueButton;
    private final Rectangle retainStreakButton;
    /**
     * Both tracer rectangles start at (20, 20); which one is tested depends on whether tracerCount
     * is zero or positive.
     */
    private final Rectangle tracerButton;
    private final Rectangle tracerButtonAlt;
    private final Rectangle denserButton;
    private final Rectangle eraserButton;
    private final Rectangle closeHelpButton;
    private Rectangle closeTutorialButton;
    /**
     * The two parallel arrays have exactly dynamicCount entries and are replaced each level;
     * obstacleCount and its arrays work the same way.
     */
    private int dynamicCount;
    private Body player1Bodies[];
    private Sprite player1Sprites[];
    private int obstacleCount;
    private Body obstacleBodies[];
    private Sprite obstacleSprites[];
    /**
     * Explosion animations, added in handleCollision, then advanced, drawn and removed in
     * updateAndDrawEffects.
     */
    private LinkedList<AnimatedSprite> effects ;
    /**
     * Filled by the contact filter during world.step and emptied right after it in updatePlaying.
     */
    private final LinkedList<Body> erasedBodies = new LinkedList<>();

    /**
     * Builds the goal frame as a trapezoid: bottom corners inset 15 px, top corners inset 5 px and
     * lowered 5 px, rotated about the box centre by platformAngle. Only the left, right and top
     * sides get edge fixtures, so the bottom side stays open for the ball.
     */
    private void createWalls() {
      
        Vector2 bottomLeft = new Vector2(platformX + 15, platformY);
        Vector2 bottomRight = new Vector2(platformX + platformWidth - 15, platformY);
        Vector2 topRight = new Vector2(platformX + platformWidth - 5, platformY  + platformHeight - 5);
        Vector2 topLeft = new Vector2(platformX + 5, platformY  + platformHeight - 5);
        float[] vertices = new float[]{
                bottomLeft.x, bottomLeft.y,
                bottomRight.x, bottomRight.y,
                topRight.x, topRight.y,
                topLeft.x, topLeft.y

        };
        Polygon outline = new Polygon(vertices);
        Vector2 center = new Vector2(platformX + platformWidth / 2, platformY  + platformHeight / 2);
        outline.setOrigin(center.x, center.y);
        outline.setRotation(platformAngle);
        // After transformation the flat array runs bottomLeft (0,1), bottomRight (2,3), topRight
        // (4,5), topLeft (6,7), the order the edge calls below rely on.
        vertices = outline.getTransformedVertices();
        BodyDef bdef = new BodyDef();
        bdef.type = BodyDef.BodyType.StaticBody;
        // With the body at the origin, the vertex values divided by PPM are world positions in
        // metres.
        bdef.position.set(0, 0);
 
        platformBody = world.createBody(bdef);
        EdgeShape edgeShape = new EdgeShape();
        // Left side from bottomLeft to topLeft.
        edgeShape.set(vertices[0]/ PPM, vertices[1]/ PPM, vertices[6]/ PPM,vertices[7]/ PPM );
        platformBody.createFixture(edgeShape,0.0f);
                // Right side from bottomRight to topRight; no fixture joins bottomLeft to
                // bottomRight.
                edgeShape.set(
                vertices[2]/ PPM, vertices[3]/ PPM, vertices[4]/ PPM, vertices[5]/ PPM );
        platformBody.createFixture(edgeShape,0.0f);
        edgeShape.set(
                vertices[4]/ PPM, vertices[5]/ PPM, vertices[6]/ PPM, vertices[7]/ PPM );
        platformBody.createFixture(edgeShape,0.0f);
        edgeShape.dispose();
   
        // Goal line just inside the bottom edge of the platform
         vertices = new float[]{
                bottomLeft.x + 10, bottomLeft.y + 5,
                bottomRight.x - 10, bottomRight.y + 5,
                topRight.x, topRight.y,
                topLeft.x, topLeft.y

        };
         outline = new Polygon(vertices);
         center = new Vector2(platformX + platformWidth / 2, platformY  + platformHeight / 2);
        outline.setOrigin(center.x, center.y);
        outline.setRotation(platformAngle);
        vertices = outline.getTransformedVertices();
 
        // bdef is reused, so the goal line is also static at the origin. Only its first two
        // vertices are used: an edge 5 px above the open side, starting 25 px in from each side of
        // the unrotated box.
        goalLineBody = world.createBody(bdef);
        edgeShape = new EdgeShape();
        edgeShape.set(
                vertices[0]/ PPM, vertices[1]/ PPM, vertices[2]/ PPM, vertices[3]/ PPM );
        goalLineBody.createFixture(edgeShape,0.0f);
        edgeShape.dispose();
  }

    /**
     * Surrounds the whole level with four static edges (left, bottom, right, top), so bodies stay
     * inside the 720 by 1465 px area, about 11.25 by 22.89 m.
     */
    private void createFloor() {
       
        BodyDef bdef = new BodyDef();
        bdef.type = BodyDef.BodyType.StaticBody;
        bdef.position.set(0, 0);
        floorBody = world.createBody(bdef);
        EdgeShape edgeShape = new EdgeShape();
        edgeShape.set(0.0f, 0.0f, 0.0f, levelHeight/ PPM );
        floorBody.createFixture(edgeShape,0.0f);
        edgeShape.set(0.0f, 0.0f, levelWidth/ PPM, 0.0f );
        floorBody.createFixture(edgeShape,0.0f);
        edgeShape.set(levelWidth/ PPM, 0.0f, levelWidth/ PPM, levelHeight/ PPM );
        floorBody.createFixture(edgeShape,0.0f);
        edgeShape.set(0.0f, levelHeight/ PPM, levelWidth/ PPM, levelHeight/ PPM );
        floorBody.createFixture(edgeShape,0.0f);
        edgeShape.dispose();
  }

    /**
     * Picks a random unrotated position with the box inside the level width and its bottom at
     * least a third of the way up (488.3 px for 1465), then a level-dependent angle. Rotation can
     * push corners outside, which isPlacementValid checks afterwards.
     */
    private void placePlatform() {
        platformX = MathUtils.random(0, levelWidth -platformWidth);
        platformY = MathUtils.random(levelHeight / 3, levelHeight - platformHeight);
        int angle;
        // MathUtils.random(int, int) is inclusive. Levels 1 to 2 use 0 to 81 with one chance in
        // three (random(2) == 0) and 280 to 361 otherwise, both near 0 so the open side faces down
        // toward the start point; levels 3 to 12 use 80 to 281, 13 to 30 use 150 to 220, and above
        // 30 use 20 to 340.
        if(GameState.level <= 2) {
            if (MathUtils.random(2) == 0) angle = MathUtils.random(0, 81);
            else angle = MathUtils.random(280, 361);
        } else if(GameState.level <= 12) {
            angle = MathUtils.random(80, 281);
        }
        else if (GameState.level > 30) angle = MathUtils.random(20, 340);
        else  angle = MathUtils.random(150, 220);
        platformAngle = angle;
       // The bonus appears from level 10, always until 24 and with a 70% chance from 25; the star
       // appears from 20 at 90%, the moving target from 75 at 80%, the gem from 210 at 50%.
       hasBonus = GameState.level >= 10 && (GameState.level < 25 || random.nextFloat() > 0.3f);
        hasStar = GameState.level >= 20 && random.nextFloat() > 0.1f;
        hasMovingTarget = GameState.level >= 75 && random.nextFloat() > 0.2f;
        hasGem = GameState.level >= 210 && random.nextFloat() > 0.5f;
        // A Sprite built from a texture rotates about its centre by default, so the drawn post
        // lines up with the walls rotated about the same centre.
        platformSprite.setPosition(platformX, platformY);
        platformSprite.setRotation(platformAngle);
        Vector2 topLeft = new Vector2(platformX + 25, platformY + 5);
        Vector2 topRight = new Vector2(platformX + platformWidth - 25, platformY + 5);
        Vector2 bottomRight = new Vector2(platformX + platformWidth - 25, platformY + 10);
        Vector2 bottomLeft = new Vector2(platformX + 25, platformY + 10);

        float vertices[] = new float[]{
                topLeft.x, topLeft.y,
                topRight.x, topRight.y,
                bottomRight.x, bottomRight.y,
                bottomLeft.x, bottomLeft.y

        };
       platformShape = new Polygon(vertices);
       Vector2 center = new Vector2(platformX + platformWidth / 2, platformY + platformHeight / 2);
       platformShape.setOrigin(center.x, center.y);
       platformShape.setRotation(platformAngle);
     }
  
   /**
    * Processes touch input while playing. It arms the shot when the ball sprite is touched, tracks
    * the clamped aim point, handles power buttons on a new press, relaunches the tracer preview,
    * and launches the real ball when the touch ends while the shot is armed.
    */
   private void handleAiming(float delta) {
       
        // updatePlaying also runs in states 3 and 4, so this check keeps aiming off behind the
        // goal and streak panels.
        if(state == 1) {
            if (Gdx.input.isTouched()) {
                camera.unproject(touchPoint3.set(Gdx.input.getX(), Gdx.input.getY(), 0));
                touchPoint.x = touchPoint3.x;
                touchPoint.y = touchPoint3.y;
                // Clamp the aim point to the launch circle
                if (touchPoint.dst(aimStart) > bounceLimit) {
                    // angleRad is taken from touchPoint after sub has changed it in place; both
                    // coordinates are then overwritten. A touch 300 px away at any angle ends up
                    // 175 px from aimStart in the same direction.
                    float angle = touchPoint.sub(aimStart).angleRad();
                    touchPoint.x = aimStart.x + MathUtils.cos(angle) * bounceLimit;
                    touchPoint.y = aimStart.y + MathUtils.sin(angle) * bounceLimit;
                }
                // Touching the ball sprite arms a fresh shot and clears the end-of-level flags.
                if(playerSprite.getBoundingRectangle().contains(touchPoint)) {
                    levelActive = true;
                    ballLaunched = false;
                    levelWon = false;
                    levelEndHandled = false;
              }
                 // Mirrors the touch through aimStart, so the arrow shows the launch direction: a
                 // touch at (360, 266.25) gives aimEnd (360, 466.25), pointing up.
                 aimEnd = aimStart.cpy().sub(touchPoint).scl(1).add(aimStart); 
                if(!ballLaunched && levelActive) aimPower = aimStart.dst(touchPoint);
               if(Gdx.input.justTouched()) {
                // The second pointer is unprojected on every new press, and each button test below
                // accepts either pointer.
                camera.unproject(touchPointB.set(Gdx.input.getX(1), Gdx.input.getY(1), 0));
                // The eraser is offered from level 30 and only while tracer and denser are off.
                if(GameState.level >= 30 && !tracerActive && !denserActive) {
                // The third argument to postMessage tells which button asked, as this class uses
                // it: 0 tracer, 1 denser, 2 eraser, 3 retain streak.
                if(!eraserActive && eraserCount <= 0 && rewardAdReady && (eraserButton.contains(touchPoint3.x, touchPoint3.y) || eraserButton.contains(touchPointB.x, touchPointB.y))) {
                    game.requestHandler.postMessage("SHOW_REWARDED_AD", GameState.level, 2);    
                 }
                else if(!eraserActive && eraserCount > 0  &&  (eraserButton.contains(touchPoint3.x, touchPoint3.y) ||    eraserButton.contains(touchPointB.x, touchPointB.y) ) && !eraserActive && !tracerActive && !denserActive && !ballLaunched) {
                    // The local decrement holds only for this frame, because update reloads the
                    // count from requestHandler.
                    eraserActive = true;
                    eraserCount -=1;
                    rewardAdReady = false;
                   game.requestHandler.postMessage("USE_ERASER", GameState.level, 0);
                 }
                 }
               
                 // The denser is offered from level 15 and only while tracer and eraser are off.
                 if(GameState.level >= 15 && !tracerActive && !eraserActive) {
                 if(!denserActive && denserCount <= 0 && rewardAdReady && (denserButton.contains(touchPoint3.x, touchPoint3.y) ||  denserButton.contains(touchPointB.x, touchPointB.y)) && !eraserActive) {
                   game.requestHandler.postMessage("SHOW_REWARDED_AD", GameState.level, 1);
                     
                 } else if(!denserActive && denserCount > 0 &&  (denserButton.contains(touchPoint3.x, touchPoint3.y) || denserButton.contains(touchPointB.x, touchPointB.y) ) && !denserActive && !eraserActive && !tracerActive && !ballLaunched) {
                     denserActive = true;
                     denserCount -=1;
                     rewardAdReady = false;
                      
                   game.requestHandler.postMessage("USE_DENSER", GameState.level, 0);
                   // Box2D applies a new density only after resetMassData; the level-end block in
                   // updatePlaying sets the density back to 0.5.
                   Fixture pFixture = playerBody.getFixtureList().first();
                   pFixture.setDensity(60f);
                   playerBody.resetMassData();
                }
             }
               
                 // With no tracer charges and an ad ready, asks for a rewarded ad and ends
                 // handling for this frame.
                 if(!tracerActive && !eraserActive && !denserActive && tracerCount <= 0 && rewardAdReady && (tracerButton.contains(touchPoint3.x, touchPoint3.y) || tracerButton.contains(touchPointB.x, touchPointB.y))) {
              
                 game.requestHandler.postMessage("SHOW_REWARDED_AD", GameState.level, 0);
              
                 return;
             }
              
                  // This return runs even when the inner check fails, so the preview relaunch
                  // below is skipped on any frame that touches this button.
                  if(!tracerActive && !eraserActive && !denserActive && tracerCount > 0  && (tracerButtonAlt.contains(touchPoint3.x, touchPoint3.y) || tracerButtonAlt.contains(touchPointB.x, touchPointB.y)) ) {
                 if(!eraserActive && !denserActive && !ballLaunched && !tracerActive) {
                     tracerActive = true;
                     tracerCount -= 1;
                     rewardAdReady = false;
                  
                   game.requestHandler.postMessage("USE_BALL_TRACE", GameState.level, 0);
                 } 
                 return;
             }
              
                // The preview is relaunched only on a fresh press once the previous preview is
                // below 1 m/s. It uses factor 30, so a 175 px drag at 1/60 s gives 175 * 30 / 60 =
                // 87.5 m/s.
                if(tracerActive && shotBody.getLinearVelocity().len() < 1) {
                   shotBody.setType(BodyDef.BodyType.DynamicBody);
                   // The start point in metres: 360 / 64 = 5.625 and 366.25 / 64 is about 5.72.
                   shotBody.setTransform(levelWidth/2/PPM, levelHeight/4/PPM, 0);
                   traceSprite.setPosition(levelWidth/2 - playerSprite.getWidth()/2, levelHeight/4 - playerSprite.getHeight()/2);
                   shotBody.setAwake(true);
                   shotBody.setActive(true);
                   Vector2 initialVelocity = new Vector2((aimStart.x - touchPoint.x) * delta * 30, (aimStart.y - touchPoint.y) * delta * 30);
                 shotBody.setLinearVelocity(initialVelocity );
                shotBody.setLinearDamping(0.5f);
               shotBody.setAngularDamping(0.4f);
             }
               
             }
            } else if(levelActive) {
               // The touch has ended while the shot is armed, so the real ball is fired; clearing
               // levelActive means later releases do nothing until the ball is touched again.
               playerBody.setTransform((levelWidth / 2) / PPM, (levelHeight / 4) / PPM, 0);
               playerBody.setType(BodyDef.BodyType.DynamicBody);
               ballLaunched = true;  
                levelActive = false;
                //Compute velocity in Box2D-compatible way
                shotVelocity = new Vector2((aimStart.x - touchPoint.x) * delta * 40, (aimStart.y - touchPoint.y) * delta * 40);
                  // Speed depends on the frame delta, which update caps at 0.1 s. At 1/60 s, a 175
                  // px drag gives 175 * 40 / 60 = 116.7, which is over 65, so it is recomputed as
                  // 175 * 25 / 60 = 72.9; an 80 px drag gives 53.3 and is kept.
                  if(shotVelocity.len() > 65 )
                {
                    shotVelocity = new Vector2((aimStart.x - touchPoint.x) * delta * 25, (aimStart.y - touchPoint.y) * delta * 25);
                }
                // Stored so syncSprites can scale the stopping threshold to the strength of this
                // shot.
                aimPower = aimStart.dst(touchPoint);
                playerBody.setLinearVelocity(shotVelocity );
                playerBody.setLinearDamping(0.5f);
                playerBody.setAngularDamping(0.4f);
                playerBody.setActive(true);
                // The tracer preview is turned off for as long as the real ball is in flight.
                shotBody.setType(BodyDef.BodyType.StaticBody);
                shotBody.setAwake(false);
                shotBody.setActive(false);
            }
        }
    }
  
    // Contact filter: while the eraser is active, touched targets are switched off with an explosion
     private boolean handleCollision(Fixture fixtureA, Fixture fixtureB) {
        // Only the eraser (eraserActive) switches targets off on touch. Each branch checks isActive
        // so that one target is never exploded twice.
        if (eraserActive && hasBonus && bonusBody.isActive() && (fixtureA.getBody() == playerBody && fixtureB.getBody() == bonusBody || fixtureB.getBody() == playerBody && fixtureA.getBody() == bonusBody)) {
            try {
              erasedBodies.add(bonusBody);
           
              Assets.playSound(Assets.explodeSound);
             // The explosion frame has the erased body's region size and is centred on the body: a
             // body at (5, 10) m is centred at (320, 640) px.
             float frameWidth = Assets.thinBannerRegion.getRegionWidth();
             float frameHeight = Assets.thinBannerRegion.getRegionHeight();
             float frameX = bonusBody.getPosition().x * PPM - frameWidth / 2;
             float frameY = bonusBody.getPosition().y * PPM - frameHeight / 2;
          
             Rectangle frame = new Rectangle(frameX, frameY, frameWidth, frameHeight);
             effects.add(new AnimatedSprite(Assets.explosionTexture, frame, 0.7f));
            return true;
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else if (eraserActive && hasStar && starBody.isActive() && (fixtureA.getBody() == playerBody && fixtureB.getBody() == starBody || fixtureB.getBody() == playerBody && fixtureA.getBody() == starBody)) {
            try {
              erasedBodies.add(starBody);
           
               Assets.playSound(Assets.explodeSound);
                 float frameWidth = Assets.bannerRegion.getRegionWidth();
                 float frameHeight = Assets.bannerRegion.getRegionHeight();
                 float frameX = starBody.getPosition().x * PPM - frameWidth / 2;
                 float frameY = starBody.getPosition().y * PPM - frameHeight / 2;
          
                 Rectangle frame = new Rectangle(frameX, frameY, frameWidth, frameHeight);
                  effects.add(new AnimatedSprite(Assets.explosionTexture, frame, 0.7f));
           return true;
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else if (eraserActive && hasGem && gemBody.isActive() && (fixtureA.getBody() == playerBody && fixtureB.getBody() == gemBody || fixtureB.getBody() == playerBody && fixtureA.getBody() == gemBody)) {
            try {
              erasedBodies.add(gemBody);
              
              Assets.playSound(Assets.explodeSound);
                float frameWidth = Assets.bannerRegion.getRegionWidth();
                float frameHeight = Assets.bannerRegion.getRegionHeight();
                float frameX = gemBody.getPosition().x * PPM - frameWidth / 2;
                float frameY = gemBody.getPosition().y * PPM - frameHeight / 2;
          
                Rectangle frame = new Rectangle(frameX, frameY, frameWidth, frameHeight);
              effects.add(new AnimatedSprite(Assets.explosionTexture, frame, 0.7f));
           return true;
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else if (eraserActive && hasMovingTarget && movingBody.isActive() && (fixtureA.getBody() == playerBody && fixtureB.getBody() == movingBody || fixtureB.getBody() == playerBody && fixtureA.getBody() == movingBody)) {
            try {
              erasedBodies.add(movingBody);
              
              Assets.playSound(Assets.explodeSound);
              float frameWidth = Assets.bannerRegion.getRegionWidth();
              float frameHeight = Assets.bannerRegion.getRegionHeight();
              float frameX = movingBody.getPosition().x * PPM - frameWidth / 2;
              float frameY = movingBody.getPosition().y * PPM - frameHeight / 2;
          
              Rectangle frame = new Rectangle(frameX, frameY, frameWidth, frameHeight);
              effects.add(new AnimatedSprite(Assets.explosionTexture, frame, 0.7f));
           return true;
            } catch(Exception e) {
                e.printStackTrace();
            }
      } else {
           // These loops run only when none of the four single targets matched. They do not return
           // early, so every matching body in both arrays is queued.
           if (eraserActive && dynamicCount > 0) {
               for(int i = 0; i < dynamicCount; i++) {
               if(player1Bodies[i].isActive() && (fixtureA.getBody() == playerBody && fixtureB.getBody() == player1Bodies[i] || fixtureB.getBody() == playerBody && fixtureA.getBody() == player1Bodies[i])) {
                 try {
               erasedBodies.add(player1Bodies[i]);
                 
              Assets.playSound(Assets.explodeSound);
              float frameWidth = Assets.thinBannerRegion.getRegionWidth();
              float frameHeight = Assets.thinBannerRegion.getRegionHeight();
              float frameX = player1Bodies[i].getPosition().x * PPM - frameWidth / 2;
              float frameY = player1Bodies[i].getPosition().y * PPM - frameHeight / 2;
          
              Rectangle frame = new Rectangle(frameX, frameY, frameWidth, frameHeight);
             effects.add(new AnimatedSprite(Assets.explosionTexture, frame, 0.7f));
          
           } catch(Exception e) {
            e.printStackTrace();
        }
              
           } 
        }
           }
           if (eraserActive && obstacleCount > 0) {
               for(int i = 0; i < obstacleCount; i++) {
               if(obstacleBodies[i].isActive() && (fixtureA.getBody() == playerBody && fixtureB.getBody() == obstacleBodies[i] || fixtureB.getBody() == playerBody && fixtureA.getBody() == obstacleBodies[i])) {
               erasedBodies.add(obstacleBodies[i]);
              Assets.playSound(Assets.explodeSound);
              float frameWidth = Assets.thinBannerRegion.getRegionWidth();
              float frameHeight = Assets.thinBannerRegion.getRegionHeight();
              float frameX = obstacleBodies[i].getPosition().x * PPM - frameWidth / 2;
              float frameY = obstacleBodies[i].getPosition().y * PPM - frameHeight / 2;
          
              Rectangle frame = new Rectangle(frameX, frameY, frameWidth, frameHeight);
             
              effects.add(new AnimatedSprite(Assets.explosionTexture, frame, 0.7f));
           }
        }
             
    } 
       }
        
    // Contacts are never filtered out. A body queued here is switched inactive right after the step, so
    // it takes no part in later steps (Box2D forbids that change during a step).
    return true; // Contacts are never filtered out
}
    
   /**
    * Overlay for state 4, drawn over the world. The outlined rectangle matches continueButton and
    * the image sits where retainStreakButton is tested.
    */
   private void drawStreakPanel() {
    game.batch.begin();
         Assets.fontMedium.draw(game.batch, "Don't lose\nyour streak!!", 110, 932.5f);
      
     // Charges are counted per 12 streaks: a streak of 5 shows 7 more, and 12 or 0 shows 12.
     Assets.fontMediumSmall.draw(game.batch, (12 - (GameState.streak % 12)) + " more streak to earn 1 tracer", 110, 792.5f);
      game.batch.draw(Assets.retainStreakTexture, 110, 582.5f, Assets.retainStreakTexture.getWidth(), Assets.retainStreakTexture.getHeight());
      Assets.fontMedium.draw(game.batch, "CONTINUE", 135, 532.5f);
           
    game.batch.end();
    shapeRenderer.begin(ShapeType.Line);
     shapeRenderer.setColor(1, 1, 1, 1);
    shapeRenderer.rect(110, 482.5f, 380, 60);
       shapeRenderer.end();
}
     /**
      * Overlay for state 3; the two outlines match nextLevelButton and backButton, which
      * updateLevelComplete tests.
      */
     private void drawGoalPanel() {
      game.batch.begin();
       
        Assets.fontExtraLarge.draw(game.batch, "Goal !!", 160, 1265);
         
      
       Assets.fontLarge.draw(game.batch, "Next Level", 100, 598.3334f);
     
        Assets.fontLarge.draw(game.batch, "Back", 255, 464.33334f);
     
            
    game.batch.end();
    shapeRenderer.begin(ShapeType.Line);
     shapeRenderer.setColor(1, 1, 1, 1);
    shapeRenderer.rect(60, 530.5f, 550, 80);
     shapeRenderer.rect(220, 398.33334f, 260, 80);
       shapeRenderer.end();
 }
    
  private void drawPausePanel() {
    game.batch.begin();
      // The 370 by 200 panel spans y 632.5 to 832.5, covering quitButton (652.5 to 732.5) and
      // resumeButton (732.5 to 812.5).
      game.batch.draw(Assets.pausePanelTexture, 175, 632.5f, 370, 200);
      game.batch.end();
  }
  
   /**
    * Draws the aiming guides with the ShapeRenderer and then the bodies with the batch. Each begin
    * is closed before the other renderer begins, because libGDX does not allow both to draw at
    * once.
    */
   private void renderWorld(float deltaTime) {
      game.batch.enableBlending();
     shapeRenderer.begin(ShapeType.Filled);
         shapeRenderer.setColor(1, 1, 1, 1);
         shapeRenderer.circle(levelWidth / 2, levelHeight / 4, 10, 36);
         if(levelActive) {
         // A thin line runs to the actual touch point and a 4 px thick line to the mirrored point,
         // showing pull and launch direction together.
         shapeRenderer.line(aimStart.x, aimStart.y, touchPoint.x, touchPoint.y);
         shapeRenderer.rectLine(aimStart.x, aimStart.y, aimEnd.x, aimEnd.y, 4);
         }
        shapeRenderer.end(); 
        if(levelActive && !ballLaunched) {
          shapeRenderer.begin(ShapeType.Line);
         shapeRenderer.setColor(1, 1, 1, 1);
          // Calculate direction
    float angle = MathUtils.atan2(aimEnd.y - aimStart.y, aimEnd.x - aimStart.x);

    // Arrowhead size
    float arrowLength = 5f;
    // The triangle's point is at (5, 0); positioned 5 px past aimEnd and rotated to the aim
    // direction, it ends 10 px beyond aimEnd.
    float arrowWidth = 5f;

    // Triangle corners relative to tip at origin
    Vector2 tip = new Vector2(aimEnd.x + (float)Math.cos(angle) * arrowLength, aimEnd.y + (float)Math.sin(angle) * arrowLength);
         Polygon outline = new Polygon(new float[]{0f, arrowWidth, arrowLength, 0f, 0f, -arrowWidth});
    outline.setPosition(tip.x, tip.y);
    outline.setRotation(angle * MathUtils.radiansToDegrees);
          shapeRenderer.polygon(outline.getTransformedVertices());

      
    shapeRenderer.end();
        }  
        shapeRenderer.begin(ShapeType.Line);
         shapeRenderer.setColor(1, 1, 1, 1);
         // Outline of the clamp circle in handleAiming, drawn in every state that renders the
         // world.
         shapeRenderer.circle(levelWidth / 2, levelHeight / 4, bounceLimit, 36);
        shapeRenderer.end(); 
        
       game.batch.begin();
       // The moving target has no sprite and is drawn straight from its body position each frame.
       if(hasMovingTarget && movingBody.isActive()) game.batch.draw(Assets.bannerRegion, movingBody.getPosition().x * PPM - Assets.bannerRegion.getRegionWidth() / 2f, movingBody.getPosition().y * PPM - Assets.bannerRegion.getRegionHeight() / 2f, Assets.bannerRegion.getRegionWidth(), Assets.bannerRegion.getRegionHeight()); 
       if(hasStar && starBody.isActive()) starSprite.draw(game.batch);
       if(hasGem && gemBody.isActive()) gemSprite.draw(game.batch);
       platformSprite.draw(game.batch);
      
       // Only one ball image is drawn; the denser image wins over the eraser, and the plain ball
       // shows when neither is active.
       if(denserActive) denserSprite.draw(game.batch);
       else if(eraserActive) eraserSprite.draw(game.batch);
       else playerSprite.draw(game.batch);
       
       if(hasBonus && bonusBody.isActive())  bonusSprite.draw(game.batch);
       // The tracer preview is visible only while a shot is armed.
       if(levelActive && tracerActive) traceSprite.draw(game.batch);  
       if(dynamicCount > 0) {
            
           for(int i = 0; i < dynamicCount; i++) {
              if(player1Bodies[i].isActive()) {
             // These sprites are positioned from their bodies here rather than in syncSprites,
             // centred using the thinBannerRegion size.
             player1Sprites[i].setPosition(player1Bodies[i].getPosition().x * PPM - Assets.thinBannerRegion.getRegionWidth() / 2f, player1Bodies[i].getPosition().y * PPM - Assets.thinBannerRegion.getRegionHeight() / 2f);
             player1Sprites[i].setRotation((float) Math.toDegrees(player1Bodies[i].getAngle()));
             player1Sprites[i].draw(game.batch);
          }
           }
        }
        if(obstacleCount > 0) {
            
           for(int i = 0; i < obstacleCount; i++) {
              if(obstacleBodies[i].isActive()) {
             obstacleSprites[i].setPosition(obstacleBodies[i].getPosition().x * PPM - Assets.firstIconRegion.getRegionWidth() / 2f, obstacleBodies[i].getPosition().y * PPM - Assets.firstIconRegion.getRegionHeight() / 2f);
             obstacleSprites[i].setRotation((float) Math.toDegrees(obstacleBodies[i].getAngle()));
             obstacleSprites[i].draw(game.batch);
          }
           }
        }
       updateAndDrawEffects(deltaTime, game.batch);
       // Help and tutorial images are drawn last so they cover the playfield; updatePlaying tests
       // their close buttons.
       if(showingHelp)  game.batch.draw(Assets.buttonRegion, 60, 350, Assets.buttonRegion.getRegionWidth(), Assets.buttonRegion.getRegionHeight());
       if(!GameState.hasSeenTutorial)  game.batch.draw(Assets.howToPlayTexture, 60, 500, Assets.howToPlayTexture.getWidth(),Assets.howToPlayTexture.getHeight());
    game.batch.end();
      
   }
   
    /**
     * Advances every effect by delta and draws the ones still running. The iterator's remove drops
     * finished ones during the loop without a concurrent modification error.
     */
    private void updateAndDrawEffects(float delta, SpriteBatch batch) {
    ListIterator<AnimatedSprite> it = effects.listIterator();
    while (it.hasNext()) {
        AnimatedSprite effect = it.next();
        effect.update(delta);
        if (effect.isFinished()) {
            it.remove(); // Clean up finished effects
        } else {
            effect.draw(batch);
        }
    }
}

    /**
     * Copies body positions to sprites after each step. It also returns the tracer or the ball to
     * the start once they slow below a threshold that depends on the shot, and makes the moving
     * target bounce.
     */
    private void syncSprites() {
       
       if(levelActive) {
       traceSprite.setPosition(shotBody.getPosition().x * PPM - 36, shotBody.getPosition().y * PPM -36);
        traceSprite.setRotation((float) Math.toDegrees(shotBody.getAngle()));
       // The threshold is 8 / (int)(aimPower / 10) * 100 m/s: with a 175 px drag, 8 / 17 * 100 is
       // about 47, so a preview launched at 87.5 m/s snaps back once damping brings it under 47.
       if(shotBody.getLinearVelocity().len() < 8f/(int)(aimPower / 10) * 100) {
           shotBody.setTransform(levelWidth/2/PPM, levelHeight/4/PPM, 0);
           traceSprite.setPosition(levelWidth/2 - playerSprite.getWidth()/2, levelHeight/4 - playerSprite.getHeight()/2);
           shotBody.setLinearVelocity(0, 0);
       }
   } else {
    ballX = playerBody.getPosition().x * PPM - playerSprite.getWidth()/2;
    ballY = playerBody.getPosition().y * PPM - playerSprite.getHeight()/2;
    if(denserActive) {
     denserSprite.setPosition(ballX, ballY);
     denserSprite.setRotation((float) Math.toDegrees(playerBody.getAngle()));
    } else if(eraserActive) {
     eraserSprite.setPosition(ballX, ballY);
     eraserSprite.setRotation((float) Math.toDegrees(playerBody.getAngle()));
    } else {
    playerSprite.setPosition(ballX, ballY);
    playerSprite.setRotation((float) Math.toDegrees(playerBody.getAngle()));
  }
    Vector2 vel = playerBody.getLinearVelocity();
    int newPower = (int)(aimPower / 8);
    // The threshold is 2 / (int)(aimPower / 8) * 8: a 175 px shot gives 2 / 21 * 8, about 0.76
    // m/s, so stronger shots must slow down further before they count as stopped.
    if (ballLaunched && vel.len() < 2f/newPower * 8) {
        ballX = levelWidth / 2 - playerSprite.getWidth() / 2;
        ballY = levelHeight / 4 - playerSprite.getHeight() / 2;
        playerBody.setTransform(levelWidth/2/PPM, levelHeight/4/PPM, 0);
        // The eraser lasts for one shot, while the denser stays on until the level is won.
        eraserActive = false;
        if(denserActive) {
          denserSprite.setPosition(ballX, ballY);
          denserSprite.setRotation((float) Math.toDegrees(playerBody.getAngle()));
        } else {
          playerSprite.setPosition(ballX, ballY);
          playerSprite.setRotation((float) Math.toDegrees(playerBody.getAngle()));
         }
          playerBody.setLinearVelocity(0, 0);
           playerBody.setActive(false);
          aimPower = 0f;
          ballLaunched = false;
          // With a streak to lose and an ad ready, the game offers to keep it (state 4); otherwise
          // the streak is cleared and saved at once.
          if(GameState.streak > 0 && rewardAdReady) {
          state = 4;
          game.requestHandler.postMessage("GAME_OVER", GameState.level, GameState.sessions);
         } else {
         GameState.streak = 0;
         GameState.save();
     }
  }
}
       
 // The bonus is dynamic and can be pushed, so its sprite follows the body while the body is
 // active.
 if(hasBonus && bonusBody.isActive()) {
      bonusSprite.setPosition(bonusBody.getPosition().x * PPM - Assets.thinBannerRegion.getRegionWidth() / 2f, bonusBody.getPosition().y * PPM -  Assets.thinBannerRegion.getRegionHeight() / 2f);
      bonusSprite.setRotation((float) Math.toDegrees(bonusBody.getAngle()));
                
 }
      if(hasMovingTarget) {
     // Below 40 px the velocity is forced positive and above 680 px negative; using abs keeps the
     // direction steady if the target stays past an edge for several frames.
     if(movingBody.getPosition().x * PPM < 40) {
     floorVelocity.x = Math.abs(floorVelocity.x);
} else if(movingBody.getPosition().x * PPM > 680) {
    // Bounce left
    floorVelocity.x = -Math.abs(floorVelocity.x);
}
     
        // Reapplied every frame, because the shared vector's sign can change.
        movingBody.setLinearVelocity(floorVelocity);
      
 }
        
    }
     /**
      * Handles touches on the streak panel; both choices go back to play, and physics keeps
      * running behind the panel.
      */
     private void updateGameOver(float delta) {
      if(Gdx.input.justTouched()) {
      camera.unproject(touchPoint3.set(Gdx.input.getX(), Gdx.input.getY(), 0));
     if(continueButton.contains(touchPoint3.x, touchPoint3.y)) {
            GameState.streak = 0;
            Assets.playSound(Assets.clickSound);
            state = 1;
        } else  if(retainStreakButton.contains(touchPoint3.x, touchPoint3.y)) {
             // Posts a rewarded-ad request with code 3 and resumes play without touching the
             // streak here.
             game.requestHandler.postMessage("SHOW_REWARDED_AD", GameState.level, 3);
            state = 1;
        }
       
    }
}
    
   /**
    * On Next Level, resets the power flags and the ball, destroys the bodies of the finished
    * level, builds a new one and respawns the movers. Back leaves for the menu.
    */
   private void updateLevelComplete() {
      if(Gdx.input.justTouched()) {
      camera.unproject(touchPoint3.set(Gdx.input.getX(), Gdx.input.getY(), 0));
       if(nextLevelButton.contains(touchPoint3.x, touchPoint3.y)) {
            Assets.playSound(Assets.clickSound);
            // A full-screen ad is requested every ad_freq levels. GameState.level has already been
            // increased when the goal was scored.
            int level = GameState.level;
          // GameState.level was already raised at the goal, so the test uses the number of the
          // level about to start.
          if(level % BouncerGame.ad_freq == 0) game.requestHandler.postMessage("SHOW_FULLSCREEN_AD", level, GameState.streak);
           levelWon = false;
           tracerActive = false;
          eraserActive = false;
          denserActive = false;
          resetRequested = false;
          levelEndHandled = false;
        ballX = levelWidth / 2;
        ballY = levelHeight / 4;
        playerSprite.setPosition(ballX - playerSprite.getWidth() / 2, ballY - playerSprite.getHeight() / 2);
        traceSprite.setPosition(ballX - playerSprite.getWidth() / 2, ballY - playerSprite.getHeight() / 2);
        playerBody.setLinearVelocity(0, 0);
        playerBody.setTransform((ballX) / PPM, (ballY) / PPM, 0);
        shotBody.setTransform((ballX) / PPM, (ballY) / PPM, 0);
        playerBody.setAwake(false);
        playerBody.setActive(false);
        // The old bodies must be destroyed before setupLevel, which assigns new bodies to these
        // same fields.
        world.destroyBody(platformBody);
        world.destroyBody(goalLineBody);
        world.destroyBody(goalMarkerBody);
        if(hasBonus) world.destroyBody(bonusBody);
        if(hasStar) world.destroyBody(starBody);
        if(hasGem) world.destroyBody(gemBody);
        if(hasMovingTarget) world.destroyBody(movingBody);
        // The flags are cleared before setupLevel, which sets them again through placePlatform.
        hasBonus = false;
        hasGem = false;
        hasMovingTarget = false;
        hasStar = false;
      setupLevel(); 
      
    // Old movers are destroyed after setupLevel; placement checks only the platform and ball
    // sprites, so this order does not affect where the new level's items go.
    if(dynamicCount > 0) {
      for(int i = 0; i < dynamicCount; i++) {
       world.destroyBody(player1Bodies[i]);
      }
      }
      if(obstacleCount > 0) {
          for(int i = 0; i < obstacleCount; i++) {
       world.destroyBody(obstacleBodies[i]);
              }
      }
      // For level 47 this is random(1, 3); below 15 it is random(0, 0), so there are no movers,
      // and the upper bound stops growing at 10 from level 150.
      dynamicCount = MathUtils.random(GameState.level >=  15 ? 1: 0, Math.min(GameState.level / 15, 10));
      player1Bodies = new Body[dynamicCount];
      player1Sprites = new Sprite[dynamicCount];
      if(dynamicCount > 0) spawnPlayers();
      // Level 95 gives random(0, 2); the upper bound reaches 4 at level 160.
      obstacleCount = MathUtils.random(0, Math.min(GameState.level / 40, 4));
     obstacleBodies = new Body[obstacleCount];
     obstacleSprites = new Sprite[obstacleCount];
     if(obstacleCount > 0) spawnDynamicObstacles();
      GameState.sessions +=1;
            state = 1;
        }
       // Tested on the same press; its rectangle does not overlap nextLevelButton.
       if (backButton.contains(touchPoint3.x, touchPoint3.y)) {
            Assets.playSound(Assets.clickSound);
            game.setScreen(new MenuScreen(game));
        }
       
    }
}  
   
   /**
    * While paused only this runs, so the world is not stepped and the ball stays frozen.
    */
   private void updatePaused() {
      if(Gdx.input.justTouched()) {
      camera.unproject(touchPoint3.set(Gdx.input.getX(), Gdx.input.getY(), 0));
       if(resumeButton.contains(touchPoint3.x,touchPoint3.y)) {
            Assets.playSound(Assets.clickSound);
            state = 1;
        } else if(quitButton.contains(touchPoint3.x, touchPoint3.y)) {
          Assets.playSound(Assets.clickSound);
             game.setScreen(new MenuScreen(game));
        }
       
    }
}
  
 /**
  * Handles HUD buttons, then the level-end block, then aiming, the physics step, the removal of
  * erased bodies, and sprite sync, in that order.
  */
 private void updatePlaying(float deltaTime) {
   if(Gdx.input.justTouched()) {
        camera.unproject(touchPoint3.set(Gdx.input.getX(), Gdx.input.getY(), 0));
        // Returning here also skips this frame's step, and from the next frame update calls only
        // updatePaused.
        if(pauseButton.contains(touchPoint3.x, touchPoint3.y)) {
            Assets.playSound(Assets.clickSound);
             state = 2;
             return;
        }       
        // Closing either overlay records that the tutorial has been seen and saves it.
        if(showingHelp && (closeHelpButton.contains(touchPoint3.x, touchPoint3.y))) {
            Assets.playSound(Assets.clickSound);
            GameState.hasSeenTutorial = true;
            GameState.save();
            showingHelp = false;
        }
        if(!GameState.hasSeenTutorial && (closeTutorialButton.contains(touchPoint3.x, touchPoint3.y))) {
            Assets.playSound(Assets.clickSound);
            GameState.hasSeenTutorial = true;
            GameState.save();
        }
        // Opening help skips the rest of this frame only; later frames keep stepping the world
        // under the overlay.
        if(helpButton.contains(touchPoint3.x, touchPoint3.y)) {
          Assets.playSound(Assets.clickSound);
         showingHelp = true;
         return;
        }
 }
  // Moves the tracer shot to a point derived from the platform body's world centre and stops it.
  if(resetRequested) {
            shotBody.setLinearVelocity(0, 0);
            shotBody.setTransform((platformBody.getWorldCenter().x * PPM - 36) / PPM, (platformBody.getWorldCenter().y * PPM - 36) / PPM, 0);
            traceSprite.setPosition(platformBody.getWorldCenter().x * PPM, platformBody.getWorldCenter().y * PPM);
            resetRequested = false;
        }
  // levelWon was set by the contact listener during an earlier step; levelEndHandled stays set
  // until the next level or the next arming.
  if(levelWon && !levelEndHandled) {
    levelEndHandled = true; // to prevent repeated execution
   // Asks early for a rewarded ad so one may be ready by the time the streak or power offers
   // appear.
   if(!rewardAdReady) game.requestHandler.postMessage("LOAD_REWARDED_AD", GameState.level, 0);
     // The half-width added here is taken away again in setTransform, so the body lands on the
     // goal marker's centre.
     ballX = goalMarkerBody.getWorldCenter().x * PPM + playerSprite.getWidth() / 2;
     ballY = goalMarkerBody.getWorldCenter().y * PPM + playerSprite.getHeight() / 2;
      // Puts the density back to the 0.5 used at construction, so the heavy ball does not carry
      // over.
      if(denserActive) {
          Fixture pFixture = playerBody.getFixtureList().first();
          pFixture.setDensity(0.5f);
          playerBody.resetMassData();
      }
    playerBody.setTransform((ballX - playerSprite.getWidth() / 2) / PPM, (ballY - playerSprite.getHeight() / 2) / PPM, playerBody.getAngle());
    playerSprite.setPosition(ballX, ballY);
    aimPower = 0f;
    ballLaunched = false;
    // Sent with the level just finished and the streak before its increment.
    game.requestHandler.postMessage("LEVEL_END" , GameState.level, GameState.streak);
    state = 3;
          GameState.level +=1;
          GameState.setStreak(GameState.streak += 1);
          GameState.save();
           // Power is granted each time the new streak is a multiple of 12; a streak of 11
           // becoming 12 posts EARNED_POWER.
           if(GameState.streak % 12 == 0) game.requestHandler.postMessage("EARNED_POWER", GameState.level, 0);
        }
         // Erased bodies are switched off after the step because Box2D does not allow that change
         // inside one, and sprites are synced after that so they show the new positions.
         handleAiming(deltaTime);
          world.step(deltaTime, 6, 2);
          while(!erasedBodies.isEmpty()) erasedBodies.poll().setActive(false);
        syncSprites();
 
}
  
/**
 * Accepts a platform placement when either end of the platformShape line lies inside the level and
 * clear of all four level edges by more than 140 px, or 200 px when a bonus is placed.
 */
private boolean isPlacementValid() {
        float vertices[] = platformShape.getTransformedVertices();
        Vector2 topLeft = new Vector2(vertices[0], vertices[1]);
        Vector2 topRight = new Vector2(vertices[2], vertices[3]);
        Gdx.app.log("Validity post", platformX + " " + platformY + " " + platformAngle);
        // Both ends must lie inside the level before the margins are checked.
        if (topLeft.x < 0 || topLeft.x > levelWidth || topRight.x < 0 || topRight.x > levelWidth ||
                topLeft.y < 0 || topLeft.y > levelHeight || topRight.y < 0 || topRight.y > levelHeight) return false;
       // Despite their names, these points are the projections of each end onto the top, bottom,
       // left and right edges, so each dst is that end's distance to one edge.
       Vector2 topLeftLeft = new Vector2(topLeft.x, levelHeight);
        Vector2 bottomLeftLeft = new Vector2(topLeft.x, 0);
          Vector2 topLeftTop = new Vector2(0, topLeft.y);
           Vector2 topLeftBottom = new Vector2(levelWidth, topLeft.y);
           Vector2 topRightLeft = new Vector2(topRight.x, levelHeight);
        Vector2 bottomRightLeft = new Vector2(topRight.x, 0);
          Vector2 topRightTop = new Vector2(0, topRight.y);
           Vector2 topRightBottom = new Vector2(levelWidth, topRight.y);
        // An end at (100, 700) fails because it is only 100 px from the left edge; an end at (400,
        // 800) is 665, 800, 400 and 320 px from the edges and passes.
        boolean leftX =  !(topLeftLeft.dst(topLeft)<= 140) && !(bottomLeftLeft.dst(topLeft)<= 140) &&  !(topLeftTop.dst(topLeft)<= 140) && !(topLeftBottom.dst(topLeft)<= 140);
      boolean rightX =  !(topRightLeft.dst(topRight)<= 140) && !(bottomRightLeft.dst(topRight)<= 140) && !(topRightTop.dst(topRight)<= 140) && !(topRightBottom.dst(topRight)<= 140); 
        if(hasBonus) {
           leftX = !(topLeftLeft.dst(topLeft)<= 200) && !(bottomLeftLeft.dst(topLeft)<= 200) &&  !(topLeftTop.dst(topLeft)<= 200) && !(topLeftBottom.dst(topLeft)<= 200);
           rightX = !(topRightLeft.dst(topRight)<= 200) && !(bottomRightLeft.dst(topRight)<= 200) && !(topRightTop.dst(topRight)<= 200) && !(topRightBottom.dst(topRight)<= 200);
        }
         // One end clearing every margin is enough.
         return leftX || rightX;
    }

/**
 * Only the platform and ball sprites are tested, using axis-aligned bounds that account for
 * rotation; other targets and movers may overlap each other.
 */
private boolean overlapsAnyBody(Sprite target) {
    if (Intersector.overlaps(target.getBoundingRectangle(), platformSprite.getBoundingRectangle())) return true;
    if (Intersector.overlaps(target.getBoundingRectangle(), playerSprite.getBoundingRectangle())) return true;
   
    return false;
}

/**
 * Places obstacleCount dynamic blocks, each at a random spot, trying again until its sprite bounds
 * miss the platform and the ball or ten attempts have been made.
 */
private void spawnDynamicObstacles() {
   for(int i = 0; i < obstacleCount; i++) {
     int retries = 0;
     do {
       if (retries > 0) {
           // The body from the previous attempt is destroyed before a new one is created in the
           // same slot.
           if(obstacleBodies[i] != null) world.destroyBody(obstacleBodies[i]);
       }
       
        retries++;
         
         BodyDef bodyDef = new BodyDef();
		  bodyDef.type = BodyDef.BodyType.DynamicBody;
	
	 	 // x is a whole number from 50 to 670 px; y runs from a fifth of the level height (293 px)
	 	 // to 1415 px.
	 	 bodyDef.position.set(MathUtils.random(50, 670) / PPM, MathUtils.random(levelHeight / 5, 1415) / PPM);
              obstacleBodies[i] = world.createBody(bodyDef);

                FixtureDef fixtureDef = new FixtureDef();
		 PolygonShape polygonShape = new PolygonShape();
                polygonShape.setAsBox((Assets.firstIconRegion.getRegionWidth() / 2f) / PPM, (Assets.firstIconRegion.getRegionHeight() / 2f) / PPM);
                fixtureDef.shape = polygonShape;
		fixtureDef.density = 10f;
                fixtureDef.friction = 1f;
                fixtureDef.restitution = 0.3f;
                obstacleBodies[i].createFixture(fixtureDef);
		
                // MathUtils.random(3) returns 0 to 3 inclusive: 1 picks the first icon, 2 the
                // second, and 0 or 3 the third.
                int rand = MathUtils.random(3);
                if(rand == 1) {
              obstacleSprites[i] = new Sprite(Assets.firstIconRegion);
            } else if(rand == 2) {
           obstacleSprites[i] = new Sprite(Assets.secondIconRegion);
        } else 
        obstacleSprites[i] = new Sprite(Assets.thirdIconRegion);
		        
            obstacleSprites[i].setPosition(bodyDef.position.x * PPM - Assets.firstIconRegion.getRegionWidth() / 2f, bodyDef.position.y * PPM - Assets.firstIconRegion.getRegionHeight() / 2f);
                    
		polygonShape.dispose();
                // Heavy damping makes pushed blocks stop quickly, and bullet mode enables
                // continuous collision for them.
                obstacleBodies[i].setLinearDamping(5.0f);
            obstacleBodies[i].setBullet(true);
         } while (overlapsAnyBody(obstacleSprites[i]) && retries < 10);
        
       // When the attempt count reaches ten, the last body is switched off, so it is neither drawn
       // nor collided with, but it stays in the array.
       if (retries >= 10) {
          	obstacleBodies[i].setActive(false);
       }

   } 
}

/**
 * Builds a level: places the platform until it is valid, picks a bonus spot, creates walls, goal
 * line and marker, then adds the star, moving target, gem and bonus as the flags require.
 */
private void setupLevel() {
         platformSprite = new Sprite(Assets.postTexture);
         platformWidth = platformSprite.getWidth();
         platformHeight = platformSprite.getHeight();
         boolean isValid;
         // The loop has no attempt limit, and each pass also rolls the target flags again.
         do {
         placePlatform();
         isValid = isPlacementValid();
      } while(!isValid);
         // A 50 px deep box under the platform's bottom edge, rotated with it, is the area where
         // the bonus may be placed.
         float vertices[] = new float[]{
                platformX, platformY,
                platformX + platformWidth, platformY,
                platformX + platformWidth, platformY - 50,
                platformX, platformY - 50
        };
       Polygon outline = new Polygon(vertices);
       Vector2 center = new Vector2(platformX + platformWidth / 2, platformY + platformHeight / 2);
       outline.setOrigin(center.x, center.y);
       outline.setRotation(platformAngle);
       vertices = outline.getTransformedVertices();
       // Pick a spot for the bonus on the platform, falling back to the middle of the far edge
       int count = 0;
       float px, py;
      do {
            count++;
            // Uses separate random fractions for x and y, so the point lies in the box spanned by
            // the first edge and is kept only if the outline contains it.
            px = vertices[0] + random.nextFloat() * (vertices[2] - vertices[0]);
            py = vertices[1] + random.nextFloat() * (vertices[3] - vertices[1]);
           // From the eleventh try on, the point is the midpoint of the far side, 50 px beneath
           // the platform.
           if(count > 10) {
             px = (vertices[4] + vertices[6]) / 2;
             py = (vertices[5] + vertices[7]) / 2;
          }
        } while(!outline.contains(px, py) && count < 13);
       // After 13 tries without an accepted point, the level gets no bonus.
       if(count >= 13) hasBonus = false;
         createWalls();
         BodyDef bdef = new BodyDef();
  	 bdef.type = BodyDef.BodyType.StaticBody;
	 PolygonShape shape = new PolygonShape();
	 shape.setAsBox(10.0f / PPM, 10.0f / PPM);
         FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = shape;
                // Shares the one fixture definition, which has default density, friction and
                // restitution.
                goalMarkerBody = world.createBody(bdef);
                goalMarkerBody.createFixture(fixtureDef);
                goalMarkerBody.setBullet(true);
                // The angle is converted to radians, so the goal marker body lines up with
                // the sprite rotation.
                goalMarkerBody.setTransform((platformX + platformWidth / 2) / PPM, (platformY + platformHeight / 2) / PPM, platformAngle * MathUtils.degreesToRadians);
                // Inactive, so nothing collides with it; only its world centre is read when the
                // level ends.
                goalMarkerBody.setActive(false);
                shape.dispose();
       // The star is placed again until it misses the platform and ball sprites, with no attempt
       // limit.
       if(hasStar) {
     int retries = 0;
     do {
       if (retries > 0) {
           if(starBody != null) world.destroyBody(starBody);
       }
       
        retries++;
       BodyDef bodyDef = new BodyDef();
		  bodyDef.type = BodyDef.BodyType.StaticBody;	
	          bodyDef.position.set(MathUtils.random(90, 670)/ PPM, MathUtils.random(levelHeight / 5, 1400) / PPM); 
              starBody = world.createBody(bodyDef);
                FixtureDef fixtureDef1 = new FixtureDef();
		 PolygonShape polygonShape = new PolygonShape();
	         polygonShape.setAsBox((Assets.bannerRegion.getRegionWidth() / 2f) / PPM, (Assets.bannerRegion.getRegionHeight() / 2f) / PPM);
                 fixtureDef1.shape = polygonShape;
                 starBody.createFixture(fixtureDef1);
                 // A static body's world centre is its position, so this call only applies a
                 // random rotation of 0 to 360 degrees.
                 starBody.setTransform(starBody.getWorldCenter(), MathUtils.random(0, 360) * MathUtils.degreesToRadians);
                 starSprite = new Sprite(Assets.bannerRegion);
                starSprite.setPosition(bodyDef.position.x * PPM - Assets.bannerRegion.getRegionWidth() / 2f, bodyDef.position.y * PPM - Assets.bannerRegion.getRegionHeight() / 2f);
               starSprite.setRotation((float) Math.toDegrees(starBody.getAngle()));
                polygonShape.dispose();
         } while (overlapsAnyBody(starSprite));
         
       }
       // A kinematic body that moves at floorVelocity, ignores forces and is bounced between the
       // side limits in syncSprites.
       if(hasMovingTarget) {
           BodyDef bodyDef = new BodyDef();
		  bodyDef.type = BodyDef.BodyType.KinematicBody;
              // The lowest allowed y is one ball height above the start point (366.25 px), so the
              // target starts above the launch spot.
              bodyDef.position.set(MathUtils.random(90, 670)/ PPM, MathUtils.random(levelHeight / 4 + playerSprite.getHeight(), 1400) / PPM);
              movingBody = world.createBody(bodyDef);
       
                FixtureDef fixtureDef1 = new FixtureDef();
		 PolygonShape polygonShape = new PolygonShape();
	         polygonShape.setAsBox((Assets.bannerRegion.getRegionWidth() / 2f) / PPM, (Assets.bannerRegion.getRegionHeight() / 2f) / PPM);
                 fixtureDef1.shape = polygonShape;
                 movingBody.createFixture(fixtureDef1);
                  polygonShape.dispose();
      movingBody.setLinearVelocity(floorVelocity);
       }
       if(hasGem) {
      int retries = 0;
     do {
       if (retries > 0) {
           world.destroyBody(gemBody);
       }
       
        retries++;
          BodyDef bodyDef = new BodyDef();
		  bodyDef.type = BodyDef.BodyType.StaticBody;
	 	 bodyDef.position.set(MathUtils.random(90, 670)/ PPM, MathUtils.random(levelHeight / 5, 1400) / PPM);
              gemBody = world.createBody(bodyDef);
       
                FixtureDef fixtureDef1 = new FixtureDef();
		 PolygonShape polygonShape = new PolygonShape();
	         polygonShape.setAsBox((Assets.bannerRegion.getRegionWidth() / 2f) / PPM, (Assets.bannerRegion.getRegionHeight() / 2f) / PPM);
                 fixtureDef1.shape = polygonShape;
                 gemBody.createFixture(fixtureDef1);
                 gemBody.setTransform(gemBody.getWorldCenter(), MathUtils.random(0, 360) * MathUtils.degreesToRadians);
                  gemSprite = new Sprite(Assets.bannerRegion);
                gemSprite.setPosition(bodyDef.position.x * PPM - Assets.bannerRegion.getRegionWidth() / 2f, bodyDef.position.y * PPM - Assets.bannerRegion.getRegionHeight() / 2f);
               gemSprite.setRotation((float) Math.toDegrees(gemBody.getAngle()));
                polygonShape.dispose();
        } while (overlapsAnyBody(gemSprite));
      
       }
      // The bonus is a heavy dynamic block resting in the area under the platform, at (px, py),
      // tilted with it.
      if(hasBonus) {
         bonusSprite.setPosition(px - Assets.thinBannerRegion.getRegionWidth() / 2f, py - Assets.thinBannerRegion.getRegionHeight() / 2f );
         bonusSprite.setRotation(platformAngle);
          BodyDef bodyDef = new BodyDef();
		// This position is in pixels; the setTransform below moves the body to the same point in
		// metres and sets its angle.
		bodyDef.position.set(px, py);
                bodyDef.type = BodyDef.BodyType.DynamicBody;
		PolygonShape shape1 = new PolygonShape();
		 shape1.setAsBox((Assets.thinBannerRegion.getRegionWidth()  / 2f) / PPM,  (Assets.thinBannerRegion.getRegionHeight()  / 2f) / PPM);
		FixtureDef fixtureDef1 = new FixtureDef();
		fixtureDef1.shape = shape1;
		// Density 150 against the ball's 0.5 makes the bonus hard to push.
		fixtureDef1.density = 150f;
		fixtureDef1.friction = 1f;
	        fixtureDef1.restitution = 0.1f;
                bonusBody = world.createBody(bodyDef);
		bonusBody.createFixture(fixtureDef1);
               bonusBody.setTransform(px / PPM, py / PPM, platformAngle * MathUtils.degreesToRadians);
	       bonusBody.setLinearDamping(0.8f);
               bonusBody.setAngularDamping(1.5f);
		shape1.dispose();
       }
                
  }
 
/**
 * Places dynamicCount movable blocks the same way as spawnDynamicObstacles, with a random
 * rotation, a random texture, a log line on each retry, and the same limit of ten attempts.
 */
private void spawnPlayers() {
   for(int i = 0; i < dynamicCount; i++) {
     int retries = 0;
     do {
       if (retries > 0 && player1Bodies[i] != null) {
           Gdx.app.log("player pos retrying", player1Bodies[i].getPosition() + " " + player1Bodies[i].getAngle());
          world.destroyBody(player1Bodies[i]);
       }
       
        retries++;
         
         BodyDef bodyDef1 = new BodyDef();
		  bodyDef1.type = BodyDef.BodyType.DynamicBody;
	 	bodyDef1.position.set(MathUtils.random(50, 670) / PPM, MathUtils.random(levelHeight / 5, 1415) / PPM);
                 player1Bodies[i] = world.createBody(bodyDef1);
                 FixtureDef fixtureDef2 = new FixtureDef();
		 PolygonShape polygonShape1 = new PolygonShape();
                polygonShape1.setAsBox((Assets.thinBannerRegion.getRegionWidth() / 2f) / PPM, (Assets.thinBannerRegion.getRegionHeight() / 2f) / PPM);
                fixtureDef2.shape = polygonShape1;
                fixtureDef2.density = 80;
                fixtureDef2.friction = 1f;
                fixtureDef2.restitution = 0.1f;
                player1Bodies[i].createFixture(fixtureDef2);
		// The world centre is the body position here, so only the random rotation changes.
		player1Bodies[i].setTransform(player1Bodies[i].getWorldCenter(), MathUtils.random(0, 360) * MathUtils.degreesToRadians);
                // Values 0 to 3: 1 and 2 choose the first and second texture, and 0 or 3 the
                // third.
                int rand1 = MathUtils.random(3);
                if(rand1 == 1) {
              player1Sprites[i] = new Sprite(Assets.player1Texture);
            } else if(rand1 == 2) {
            player1Sprites[i] = new Sprite(Assets.player2Texture);
        } else 
        player1Sprites[i] = new Sprite(Assets.player3Texture);
		        
         player1Sprites[i].setPosition(bodyDef1.position.x * PPM - Assets.thinBannerRegion.getRegionWidth() / 2f, bodyDef1.position.y * PPM - Assets.thinBannerRegion.getRegionHeight() / 2f);
         player1Sprites[i].setRotation((float) Math.toDegrees(player1Bodies[i].getAngle()));
                    
		polygonShape1.dispose();
                player1Bodies[i].setLinearDamping(0.6f);
                player1Bodies[i].setAngularDamping(1.5f);
         } while (overlapsAnyBody(player1Sprites[i]) && retries < 10);
        
       if (retries >= 10) {
          	player1Bodies[i].setActive(false);
       }

   } 
   
  
}

    /**
     * Sets up the camera, the ball and tracer bodies, the first level, the level boundary, the
     * buttons and the movers, then registers the contact filter and the listener.
     */
    public GameScreen(BouncerGame game) {
        this.game = game;
        camera = new OrthographicCamera(VIRTUAL_WIDTH, VIRTUAL_HEIGHT);
        camera.position.set(VIRTUAL_WIDTH / 2, VIRTUAL_HEIGHT / 2, 0);
        levelWidth = VIRTUAL_WIDTH;
        levelHeight = VIRTUAL_HEIGHT;
        random = new Random();
        // Sessions count once per screen here and once per level in updateLevelComplete.
        GameState.sessions += 1;
        levelEndHandled = false;
        playerSprite = new Sprite(Assets.ballTexture);
        traceSprite = new Sprite(Assets.tracerBallTexture);
        ballX = levelWidth / 2;
        ballY = levelHeight / 4;
        bonusSprite = new Sprite(Assets.thinBannerRegion);
        playerSprite.setPosition(ballX - playerSprite.getWidth() / 2, ballY - playerSprite.getHeight() / 2);
        // Rotation pivot 36 px from the sprite corner; syncSprites uses the same 36 px offset when
        // placing the tracer sprite.
        playerSprite.setOrigin(36, 36);
        denserSprite = new Sprite(Assets.denseBallTexture);
        denserSprite.setPosition(ballX - playerSprite.getWidth() / 2, ballY - playerSprite.getHeight() / 2);
        denserSprite.setOrigin(36, 36);
        eraserSprite = new Sprite(Assets.removeBallTexture);
        eraserSprite.setPosition(ballX - playerSprite.getWidth() / 2, ballY - playerSprite.getHeight() / 2);
        eraserSprite.setOrigin(36, 36);
        traceSprite.setPosition(ballX - playerSprite.getWidth() / 2, ballY - playerSprite.getHeight() / 2);
        traceSprite.setOrigin(36, 36);
        shotVelocity = new Vector2(0, 0);
        shapeRenderer = new ShapeRenderer();
        aimStart = new Vector2(levelWidth / 2, levelHeight / 4);
        // Both names refer to one vector until handleAiming first assigns a copy.
        aimEnd = aimStart;
        touchPoint3 = new Vector3();
        touchPointB = new Vector3();
        touchPoint = new Vector2();
        floorVelocity = new Vector2(3, 0);
        tracerActive = false;
        resetRequested = false;
        // Zero gravity, so balls move only by launch and collisions; the false argument turns body
        // sleeping off.
        world = new World(new Vector2(0, 0), false);
        BodyDef bdef = new BodyDef();
        bdef.type = BodyDef.BodyType.StaticBody;
        bdef.position.set(ballX / PPM, ballY / PPM);
        bdef.linearVelocity.set(0, 0);
        playerBody = world.createBody(bdef);
        // Both balls start static at the start point from the same definition.
        shotBody = world.createBody(bdef);
        Shape shape = new CircleShape();
        // Radius is half the ball sprite's width converted to metres.
        shape.setRadius(playerSprite.getWidth() / 2 / PPM);
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        // denserActive is always false here, so the density is 0.5.
        fixtureDef.density = !denserActive ? 0.5f : 50f;
        fixtureDef.friction = 0.1f;
        fixtureDef.restitution = 0.8f;
        playerBody.createFixture(fixtureDef);
        // The ball takes no part in the simulation until handleAiming fires it.
        playerBody.setAwake(false);
        playerBody.setActive(false);
        // The preview ball gets the same shape, friction and bounciness as the real ball, so its
        // path matches the real shot.
        shotBody.createFixture(fixtureDef);
        shape.dispose();
        // setupLevel and createFloor use separate bodies, so their order does not matter.
        setupLevel();
        createFloor();
        state = 1;
        // Every rectangle matches a position drawn in draw or in an overlay method.
        pauseButton = new Rectangle(656, 1401, 64, 64);
        helpButton = new Rectangle(592, 1407, 48, 48);
        resumeButton = new Rectangle(175, 732.5f, 370, 80);
        quitButton = new Rectangle(175, 652.5f, 370, 80);
        nextLevelButton = new Rectangle(60, 530.5f, 550, 80);
        backButton = new Rectangle(220, 398.33334f, 260, 80);
        continueButton = new Rectangle(110, 482.5f, 380, 60);
        retainStreakButton = new Rectangle(110, 582.5f, Assets.retainStreakTexture.getWidth(), Assets.retainStreakTexture.getHeight());
        tracerButton = new Rectangle(20, 20, Assets.getTracerTexture.getWidth(), Assets.getTracerTexture.getHeight());
        tracerButtonAlt = new Rectangle(20, 20, Assets.useTracerTexture.getWidth(), Assets.useTracerTexture.getHeight());
        denserButton = new Rectangle(250, 20, Assets.useDenserTexture.getWidth(), Assets.useDenserTexture.getHeight());
        eraserButton = new Rectangle(480, 20, Assets.useEraserTexture.getWidth(), Assets.useEraserTexture.getHeight());
        closeHelpButton = new Rectangle(575, 1165, 75, 75);
        closeTutorialButton = new Rectangle(565, 1000, 75, 75);
        int level = GameState.level;
        // The same formula as in updateLevelComplete, applied to the first level.
        dynamicCount = MathUtils.random(level < 15 ? 0 : 1, Math.min(level / 15, 10));
        player1Bodies = new Body[dynamicCount];
        player1Sprites = new Sprite[dynamicCount];
        if (dynamicCount > 0) spawnPlayers();
        obstacleCount = MathUtils.random(0, Math.min(GameState.level / 40, 4));
        obstacleBodies = new Body[obstacleCount];
        obstacleSprites = new Sprite[obstacleCount];
        // Created before the filter is registered, because handleCollision adds effects to it.
        effects = new LinkedList<>();
        if (obstacleCount > 0) spawnDynamicObstacles();
        // Box2D calls this when it first pairs two fixtures; handleCollision queues erased targets
        // and always allows the pair.
        world.setContactFilter((fixtureA, fixtureB) -> handleCollision(fixtureA, fixtureB));
        // Runs inside world.step, so it only sets flags or plays sounds and leaves body changes to
        // updatePlaying.
        world.setContactListener(new ContactListener() {
            @Override
            public void preSolve(Contact contact, Manifold oldManifold) {}

            @Override
            public void endContact(Contact contact) {}

            @Override
            public void postSolve(Contact contact, ContactImpulse impulse) {}

            @Override
            public void beginContact(Contact contact) {
                Fixture fixtureA = contact.getFixtureA();
                Fixture fixtureB = contact.getFixtureB();
                Sound sound;
                // Only the first matching case sets the sound, in this order: walls, boundary,
                // moving target, star or gem, bonus, goal line.
                if (fixtureA.getBody() == playerBody && fixtureB.getBody() == platformBody
                        || fixtureB.getBody() == playerBody && fixtureA.getBody() == platformBody) {
                    sound = Assets.hitPostSound;
                } else if (fixtureA.getBody() == playerBody && fixtureB.getBody() == floorBody
                        || fixtureB.getBody() == playerBody && fixtureA.getBody() == floorBody) {
                    sound = Assets.hitWallSound;
                } else if (hasMovingTarget && (fixtureA.getBody() == playerBody && fixtureB.getBody() == movingBody
                        || fixtureB.getBody() == playerBody && fixtureA.getBody() == movingBody)
                        || hasStar && (fixtureA.getBody() == playerBody && fixtureB.getBody() == starBody
                        || fixtureB.getBody() == playerBody && fixtureA.getBody() == starBody)
                        || hasGem && (fixtureA.getBody() == playerBody && fixtureB.getBody() == gemBody
                        || fixtureB.getBody() == playerBody && fixtureA.getBody() == gemBody)) {
                    sound = Assets.hitObstacleSound;
                } else if (hasBonus && bonusBody.isActive() && (fixtureA.getBody() == playerBody && fixtureB.getBody() == bonusBody
                        || fixtureB.getBody() == playerBody && fixtureA.getBody() == bonusBody)) {
                    sound = Assets.ballKickSound;
                } else if (!levelWon && (fixtureA.getBody() == playerBody && fixtureB.getBody() == goalLineBody
                        || fixtureB.getBody() == playerBody && fixtureA.getBody() == goalLineBody)) {
                    // The goal counts only when the real ball touches the line, and only once
                    // until levelWon is cleared.
                    levelWon = true;
                    sound = Assets.hitGoalSound;
                } else {
                    // The tracer shot reached the goal line: move it back on the next update
                    if (!resetRequested && levelActive && (fixtureA.getBody() == shotBody && fixtureB.getBody() == goalLineBody
                            || fixtureB.getBody() == shotBody && fixtureA.getBody() == goalLineBody)) {
                        resetRequested = true;
                        return;
                    }
                    // Every active mover or obstacle the ball touches plays its own sound here,
                    // then the method returns without reaching the shared sound below.
                    if (dynamicCount > 0) {
                        for (int i = 0; i < dynamicCount; i++) {
                            if (player1Bodies[i].isActive() && (fixtureA.getBody() == playerBody && fixtureB.getBody() == player1Bodies[i]
                                    || fixtureB.getBody() == playerBody && fixtureA.getBody() == player1Bodies[i])) {
                                Assets.playSound(Assets.ballKickSound);
                            }
                        }
                    }
                    if (obstacleCount > 0) {
                        for (int i = 0; i < obstacleCount; i++) {
                            if (obstacleBodies[i].isActive() && (fixtureA.getBody() == playerBody && fixtureB.getBody() == obstacleBodies[i]
                                    || fixtureB.getBody() == playerBody && fixtureA.getBody() == obstacleBodies[i])) {
                                Assets.playSound(Assets.hitObstacleSound);
                            }
                        }
                    }
                    return;
                }
                Assets.playSound(sound);
            }
        });
    }
  
  /**
   * The update always runs before the draw, so a frame shows the state after its own step.
   */
  @Override
  public void render(float deltaTime) {
    update(deltaTime);
    draw(deltaTime);
}

  // Each visit makes a new screen, so a hidden one is done with. The release waits for the next
  // frame, because this frame's draw still runs after setScreen.
  @Override
  public void hide() {
    Gdx.app.postRunnable(() -> {
      world.dispose();
      shapeRenderer.dispose();
    });
}

    /**
     * Draws the background and HUD, then sets the camera projection and draws the world with the
     * overlay for the current state.
     */
    public void draw(float deltaTime) {
      // Caps the draw delta at 0.1 s, so effects advance by no more than that after a long frame.
      if(deltaTime > 0.1f) deltaTime = 0.1f;
      Gdx.gl.glClearColor(0, 0, 0, 1);
     Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    // The background is drawn opaque, and blending is turned back on for the HUD icons and text.
    game.batch.disableBlending();
    game.batch.begin();
    game.batch.draw(Assets.groundTexture, 0, 0, levelWidth, levelHeight);
      game.batch.enableBlending(); 
      game.batch.draw(Assets.fourthIconRegion, 656, 1401, 64, 64);
      game.batch.draw(Assets.infoTexture, 592, 1407, 48, 48);
      Assets.fontMediumLarge.draw(game.batch, "Level : " + GameState.level, 20, 1445);
      Assets.fontMediumLarge.draw(game.batch, "Streak : " + GameState.streak, 20, 1385);
      // The power buttons show only in state 1. Each slot shows the get image when there are no
      // charges and an ad is ready, the use image with a count when charges remain, and the greyed
      // image while another power is active.
      if(state == 1) {
                    if(tracerCount <= 0) {
                        if(!tracerActive && rewardAdReady && !ballLaunched) game.batch.draw(Assets.getTracerTexture, 20, 20, Assets.getTracerTexture.getWidth(), Assets.getTracerTexture.getHeight());
                        if(tracerActive) game.batch.draw(Assets.useTracerTexture, 20, 20, Assets.useTracerTexture.getWidth(), Assets.useTracerTexture.getHeight());
                    } else if(!ballLaunched) {
                      if(eraserActive || denserActive) {
                         Assets.fontMediumSmall.draw(game.batch, tracerCount + "xtracer", 22, 120);
                         game.batch.draw(Assets.deactivatedUseBallTraceTexture, 20, 20, Assets.deactivatedUseBallTraceTexture.getWidth(), Assets.deactivatedUseBallTraceTexture.getHeight());
                      } else {
                         Assets.fontMediumSmall.draw(game.batch, tracerCount + "xtracer", 22, 120);
                         game.batch.draw(Assets.useTracerTexture, 20, 20, Assets.useTracerTexture.getWidth(), Assets.useTracerTexture.getHeight());
                     }
                    }
                    if(GameState.level >= 15) {
                       if(denserCount <= 0) {
                       if(!denserActive && rewardAdReady && !ballLaunched) game.batch.draw(Assets.getDenserTexture, 250, 20, Assets.getDenserTexture.getWidth(), Assets.getDenserTexture.getHeight()); 
                        if(denserActive) game.batch.draw(Assets.useDenserTexture, 250, 20, Assets.useDenserTexture.getWidth(), Assets.useDenserTexture.getHeight());
                     } else if(!ballLaunched) {
                            if(tracerActive || eraserActive) {
                               Assets.fontMediumSmall.draw(game.batch, denserCount + "xdenser", 252, 120);
                               game.batch.draw(Assets.deactivatedUseDenserTexture, 250, 20, Assets.deactivatedUseDenserTexture.getWidth(), Assets.deactivatedUseDenserTexture.getHeight());
                            } else {
                               Assets.fontMediumSmall.draw(game.batch, denserCount + "xdenser", 252, 120);
                               game.batch.draw(Assets.useDenserTexture, 250, 20, Assets.useDenserTexture.getWidth(), Assets.useDenserTexture.getHeight());
                            }
                      }
                    } else if(!ballLaunched) game.batch.draw(Assets.deactivatedUseDenserTexture, 250, 20, Assets.deactivatedUseDenserTexture.getWidth(), Assets.deactivatedUseDenserTexture.getHeight());
                     if(GameState.level >= 30) {
                       if(eraserCount <= 0) {
                         if(!eraserActive && rewardAdReady && !ballLaunched) game.batch.draw(Assets.getEraserTexture, 480, 20, Assets.getEraserTexture.getWidth(), Assets.getEraserTexture.getHeight()); 
                         if(eraserActive) game.batch.draw(Assets.useEraserTexture, 480, 20, Assets.useEraserTexture.getWidth(), Assets.useEraserTexture.getHeight());
                       } else if(!ballLaunched) {
                            if(tracerActive || denserActive) game.batch.draw(Assets.deactivatedUseEraserTexture, 480, 20, Assets.deactivatedUseEraserTexture.getWidth(), Assets.deactivatedUseEraserTexture.getHeight());
                            else {
                               Assets.fontMediumSmall.draw(game.batch, eraserCount + "xeraser", 482, 120);
                               game.batch.draw(Assets.useEraserTexture, 480, 20, Assets.useEraserTexture.getWidth(), Assets.useEraserTexture.getHeight());
                            }
                      }
                  } else if(!ballLaunched) game.batch.draw(Assets.deactivatedUseEraserTexture, 480, 20, Assets.deactivatedUseEraserTexture.getWidth(), Assets.deactivatedUseEraserTexture.getHeight());
}
  game.batch.end();
    // The camera matrix is applied to both renderers before the world is drawn.
    camera.update();
      game.batch.setProjectionMatrix(camera.combined);
      shapeRenderer.setProjectionMatrix(camera.combined);
       
        // Every state draws the world first, so the overlays in states 2, 3 and 4 cover a live
        // scene.
        switch (state) {
            case 1:   
                renderWorld(deltaTime);
                break;
            case 3:
                renderWorld(deltaTime);
                drawGoalPanel();
                break;
            case 2:
                renderWorld(deltaTime);
                drawPausePanel();
                break;
             case 4:
                 renderWorld(deltaTime);
                 drawStreakPanel();
                 break;
        }
        
    }  

    /**
     * Caps delta at 0.1 s, refreshes ad readiness and power counts, then runs the handlers for the
     * current state.
     */
    public void update(float deltaTime) {
        if(deltaTime > 0.1f) deltaTime = 0.1f;
        // Once true, it stays true until a power is used, so the handler is not polled in between.
        if(!rewardAdReady) rewardAdReady = game.requestHandler.isRewardAdReady();
        String counts = game.requestHandler.getBallPowersCount();
        // Expects three comma-separated integers for tracer, denser and eraser; fewer than three
        // parts, or a non-number, throws here every frame.
        String inputStrings[] = counts.split(",");
        tracerCount = Integer.parseInt(inputStrings[0]);
        denserCount = Integer.parseInt(inputStrings[1]);
       eraserCount = Integer.parseInt(inputStrings[2]);
        switch (state) {
            case 1:
                updatePlaying(deltaTime);
                break;
            // Level-complete and game-over states also run updatePlaying, so physics, sprite sync
            // and HUD buttons keep working behind the panels.
            case 3:
                 updatePlaying(deltaTime);
                updateLevelComplete();
                break;
            case 2:
                updatePaused();
                break;
             case 4:
                 updatePlaying(deltaTime);
                  updateGameOver(deltaTime);
                 break;
            
        }
    }
  
}
