/*
 * Builds a shop screen from the store's price list and turns taps into purchase requests. The
 * constructor parses GameState.inAppProducts once and keeps a rectangle, a label and a PRODUCTS
 * index for each listed product. render calls update, which hit-tests a new touch against those
 * rectangles, and then draw, which paints them. A product tap posts BUY_POWER with the product's
 * index as the second value, and BACK switches to a new MenuScreen. The ShapeRenderer belongs to
 * this screen and is released a frame after the screen is hidden.
 */
package com.seltaza.bouncer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

/**
 * Lists the products the store returned (GameState.inAppProducts: product id to price) in the
 * same 720x1465 virtual space as the menu. A tap on a product asks the platform to buy it.
 */
public class ShopScreen extends ScreenAdapter {

    // A product's tag for BUY_POWER is its index here.
    static final String[] PRODUCTS = {"tracer_1", "tracer_2", "tracer_3", "denser_1", "denser_2", "denser_3",
            "eraser_1", "eraser_2", "eraser_3", "combo_1", "combo_2", "combo_3"};

    BouncerGame game;
    OrthographicCamera camera;
    Rectangle backButtonBounds;
    Vector3 touchPoint;
    private final ShapeRenderer shapeRenderer;
    /**
     * productBounds, productLabels and productTags run in parallel: entry i of each describes the
     * same product, so they are always added together and read with the same index.
     */
    private final Array<Rectangle> productBounds = new Array<>();
    private final Array<String> productLabels = new Array<>();
    private final Array<Integer> productTags = new Array<>();

    public ShopScreen(BouncerGame game) {
        this.game = game;
        camera = new OrthographicCamera(MenuScreen.VIRTUAL_WIDTH, MenuScreen.VIRTUAL_HEIGHT);
        camera.position.set(MenuScreen.VIRTUAL_WIDTH / 2f, MenuScreen.VIRTUAL_HEIGHT / 2f, 0);
        backButtonBounds = new Rectangle(260, 100, 200, 80);
        touchPoint = new Vector3();
        shapeRenderer = new ShapeRenderer();
        // The price list is parsed only here, so the rows show the products that were known when
        // this screen was built.
        JsonValue prices = new JsonReader().parse(GameState.inAppProducts);
        for (int tag = 0; tag < PRODUCTS.length; tag++) {
            if (prices.has(PRODUCTS[tag])) {
                // Rows step down 75 units for each product actually shown, so products the store
                // did not list leave no gaps: the first row sits at y 1080, the second at 1005 and
                // the third at 930.
                productBounds.add(new Rectangle(110, 1080 - productBounds.size * 75, 500, 60));
                productLabels.add(PRODUCTS[tag] + "   " + prices.getString(PRODUCTS[tag]));
                productTags.add(tag);
            }
        }
    }

    @Override
    public void render(float deltaTime) {
        update();
        draw();
    }

    // Each visit makes a new screen, so a hidden one is done with. The release waits for the next
    // frame, because this frame's draw still runs after setScreen.
    @Override
    public void hide() {
        Gdx.app.postRunnable(shapeRenderer::dispose);
    }

    public void update() {
        if (Gdx.input.justTouched()) {
            // unproject turns the screen touch, whose y grows downward, into the 720x1465 virtual
            // space in which every rectangle here is defined.
            camera.unproject(touchPoint.set(Gdx.input.getX(), Gdx.input.getY(), 0));
            if (backButtonBounds.contains(touchPoint.x, touchPoint.y)) {
                Assets.playSound(Assets.clickSound);
                game.setScreen(new MenuScreen(game));
                // Returning ends the handling of this tap once the screen has been replaced, so
                // the rows are not tested as well.
                return;
            }
            for (int i = 0; i < productBounds.size; i++) {
                if (productBounds.get(i).contains(touchPoint.x, touchPoint.y)) {
                    Assets.playSound(Assets.clickSound);
                    // The tag is sent, not the row index i. For example, with only tracer_1 and
                    // combo_3 listed, the second row sends 11.
                    game.requestHandler.postMessage("BUY_POWER", GameState.level, productTags.get(i));
                    return;
                }
            }
        }
    }

    public void draw() {
        Gdx.gl.glClearColor(0, 0, 0, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        camera.update();
        game.batch.setProjectionMatrix(camera.combined);
        shapeRenderer.setProjectionMatrix(camera.combined);

        // The ground covers the whole view and is drawn opaque, so blending is off for it.
        // Blending is turned back on before the text and the powers image, which need it.
        game.batch.disableBlending();
        game.batch.begin();
        game.batch.draw(Assets.groundTexture, 0, 0, MenuScreen.VIRTUAL_WIDTH, MenuScreen.VIRTUAL_HEIGHT);
        game.batch.end();

        shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        shapeRenderer.setColor(1f, 1f, 1f, 1f);
        for (Rectangle bounds : productBounds) {
            shapeRenderer.rect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
        shapeRenderer.rect(backButtonBounds.x, backButtonBounds.y, backButtonBounds.width, backButtonBounds.height);
        shapeRenderer.end();

        game.batch.enableBlending();
        game.batch.begin();
        Assets.fontLarge.draw(game.batch, "SHOP", 250, 1415);
        game.batch.draw(Assets.powersTexture, 60, 1180, Assets.powersTexture.getWidth(), Assets.powersTexture.getHeight());
        for (int i = 0; i < productBounds.size; i++) {
            Assets.fontMediumSmall.draw(game.batch, productLabels.get(i), 130, productBounds.get(i).y + 42);
        }
        Assets.fontMedium.draw(game.batch, "BACK", 295, 160);
        game.batch.end();
    }
}
