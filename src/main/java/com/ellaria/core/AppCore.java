/*
 * Application listener that owns the app-wide static state: the localized strings, UI skin, stage,
 * per-frame temporary textures and the active dialog. create must run first, because the static
 * accessors return or use fields it sets. Rendering is on demand: render clears the screen,
 * updates and draws the stage, and disposes textures from getTmpTexture. It requests another frame
 * only while some actor has pending actions or a RenderNeeder asks for one. The stage captures
 * BACK and routes it to backKeyPressed, which hides the active dialog. Subclasses can override
 * createI18n and backKeyPressed.
 */
package com.ellaria.core;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.ellaria.logic.App;

import java.util.ArrayList;

public class AppCore implements ApplicationListener
{
    protected static I18n i18n;
    private static Skin uiSkin;
    protected static Stage stage;
    /**
     * Textures handed out by getTmpTexture; each is disposed right after the next stage draw in
     * render.
     */
    private static ArrayList<Texture> tmpTextures;
    /**
     * Dialog that back presses and dispose hide; set through setActiveDialog.
     */
    private static DialogInterface activeDialog;

    private Color backgroundColor;
    private boolean finishing;

    @Override
    public void create()
    {
        i18n = createI18n();
        uiSkin = new Skin(Gdx.files.internal("skins/uiskin.json"), new TextureAtlas(
            Gdx.files.internal("skins/uiskin.atlas")));
        // The disposed flag makes a second dispose call do nothing. BACK is always consumed here
        // and never reaches the actors.
        stage = new Stage() {
            private boolean disposed;

            @Override
            public void dispose()
            {
                if (!disposed)
                {
                    disposed = true;
                    super.dispose();
                }
            }

            @Override
            public boolean keyDown(final int keyCode)
            {
                boolean handled;

                if (keyCode == Keys.BACK)
                {
                    backKeyPressed();
                    handled = true;
                }
                else
                {
                    handled = super.keyDown(keyCode);
                }

                return handled;
            }
        };
        stage.setViewport(new ScreenViewport());
        tmpTextures = new ArrayList<Texture>();
        Gdx.input.setInputProcessor(stage);
        // With continuous rendering off, frames are drawn only on request, so one render is
        // requested to show the first frame.
        Gdx.graphics.setContinuousRendering(false);
        Gdx.graphics.requestRendering();
        // Captures the Android back key so it reaches keyDown instead of closing the app.
        Gdx.input.setCatchBackKey(true);
        backgroundColor = new Color(0,0,0,1);
    }

    @Override
    public void resize(final int width, final int height)
    {
    	// Passing true centers the camera, so stage coordinates start at the bottom-left corner of
    	// the screen.
    	stage.getViewport().update(width,  height, true);
    }

    @Override
    public void render()
    {
    	Gdx.graphics.getGL20().glClearColor(backgroundColor.r, backgroundColor.g, backgroundColor.b, backgroundColor.a);
    	Gdx.graphics.getGL20().glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
    	
		stage.act();
		stage.draw();
		// Disposal waits until after draw so that textures created during act or draw are still
		// valid for this frame.
		for (int i = 0; i < tmpTextures.size(); i++)
		{
			tmpTextures.get(i).dispose();
		}
		tmpTextures.clear();

        // Keeps requesting frames while anything is animating; once all actions finish, rendering
        // stops until something requests it again.
        if (descendantHasAction(App.getStage().getRoot()))
        {
            Gdx.graphics.requestRendering();
        }
    }

    /**
     * Depth-first search that returns at the first hit: the group's own actions, a child
     * RenderNeeder that reports true, a child with actions, or any nested group that qualifies.
     */
    private boolean descendantHasAction(final Group group)
    { // recursively searches the group's children for anything that needs rendering
        if (group.getActions().size <= 0)
        {
            for (final Actor actor : group.getChildren())
            {
                if (actor instanceof RenderNeeder && ((RenderNeeder) actor).needsRendering())
                {
                    return true;
                }
                else if (actor.getActions().size > 0)
                {
                    return true;
                }
                else if (actor instanceof Group)
                {
                    if (descendantHasAction((Group) actor))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public void pause()
    {
    }

    @Override
    public void resume()
    {
    }

    @Override
    public void dispose()
    {
        // The flag is set before teardown so isFinishing reports true while the dialog and stage
        // shut down.
        finishing = true;
        if (activeDialog != null)
        {
            activeDialog.hide();
        }

        // Stage and skin are nulled after disposal, so a repeated dispose skips them and getStage
        // and getUiSkin return null afterwards.
        if (stage != null)
        {
            stage.dispose();
            stage = null;
        }
        if (uiSkin != null)
        {
            uiSkin.dispose();
            uiSkin = null;
        }
    }

    public boolean isFinishing()
    {
        return finishing;
    }

    public void finish()
    {
        // Flags finishing before asking libGDX to exit, so isFinishing is already true before
        // dispose runs.
        finishing = true;
        Gdx.app.exit();
    }

    /**
     * Both lookups delegate to the I18n built in create and throw if they are called before
     * create.
     */
    public static String i18nf(final String name, final Object... args)
    {
        return i18n.format(name, args);
    }

    public static String i18ng(final String name)
    {
        return i18n.get(name);
    }

    protected I18n createI18n()
    {
        return new CoreI18n();
    }

    public static I18n getI18n()
    {
        return i18n;
    }

    public static Stage getStage()
    {
        return stage;
    }

    public static Skin getUiSkin()
    {
        return uiSkin;
    }

    /**
     * The texture uses linear filtering and lives only until the next render finishes drawing, so
     * it must not be kept. The pixmap is not tracked, so it stays with the caller.
     */
    public static Texture getTmpTexture(final Pixmap source)
    {
        final Texture t = new Texture(source);
        t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        tmpTextures.add(t);
        return t;
    }

    /**
     * Base behavior only hides the active dialog; a back press with no dialog does nothing.
     */
    public void backKeyPressed()
    {
        if (activeDialog != null)
        {
            activeDialog.hide();
        }
    }

    public static void setActiveDialog(final DialogInterface activeDialog)
    {
        AppCore.activeDialog = activeDialog;
    }

    public static DialogInterface getActiveDialog()
    {
        return activeDialog;
    }

    /**
     * The int is read as ARGB8888 and written into the Color that render clears with.
     */
    protected void setBackgroundColor(final int color)
    {
        Color.argb8888ToColor(backgroundColor, color);
    }
}
