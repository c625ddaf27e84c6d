/*
 * Tests four things: Glide's decode format, SlidingPanel hiding and restoring,
 * SelectiveDividerItemDecoration over a four-row list, and DetachingRecyclerView dropping its
 * adapter. field and a reflective method call read private state. Holder and Adapter build a list
 * in which only row 2 is not selectable. laidOut lays the list out at 400 by 800, so all four
 * 40-pixel rows exist as children for the decoration checks.
 */
package com.gallenix.pjmilenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void glideFindsTheModuleInTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is made accessible. The test passes only if
        // Glide.get applied a configuration that chose PREFER_ARGB_8888.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }

    @Test
    public void slidingPanelFadesOutInItsDurationAndStaysHiddenWhenRestored() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The panel gets a fade duration of 750 ms from the animationDuration attribute.
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.animationDuration, "750").build());
        // Hierarchy state is saved and restored under the view id, so both panels need the same
        // id, 1, or nothing carries over.
        panel.setId(1);
        activity.setContentView(panel);
        long start = SystemClock.uptimeMillis();
        panel.hide();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());
        // The elapsed uptime shows the panel became GONE only after the full 750 ms had passed on
        // the looper's clock.
        assertTrue(SystemClock.uptimeMillis() - start >= 750);

        SparseArray<Parcelable> saved = new SparseArray<>();
        panel.saveHierarchyState(saved);
        // This panel has no duration attribute, so its hidden state can only come from the
        // restored state.
        SlidingPanel restored = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        restored.setId(1);
        restored.restoreHierarchyState(saved);
        assertEquals(View.GONE, restored.getVisibility());
        // The check follows show at once with no looper idle, so show must make the panel visible
        // right away.
        restored.show();
        assertEquals(View.VISIBLE, restored.getVisibility());
    }

    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        final boolean selectable;

        Holder(View view, boolean selectable) {
            super(view);
            this.selectable = selectable;
        }

        @Override
        public boolean isSelectable() {
            return selectable;
        }
    }

    /** Rows 0 to 3; row 2 is not selectable. */
    static class Adapter extends RecyclerView.Adapter<Holder> {
        @Override
        public int getItemViewType(int position) {
            // Only row 2 gets view type 1, and onCreateViewHolder makes a type 1 holder
            // unselectable.
            return position == 2 ? 1 : 0;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // At 40 pixels each, the four rows fill 160 of the 800 pixels, so every row is laid
            // out as a child.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
            return new Holder(view, viewType == 0);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            ((TextView) holder.itemView).setText("row " + position);
        }

        @Override
        public int getItemCount() {
            return 4;
        }
    }

    private static RecyclerView laidOut(RecyclerView recycler, Activity activity) {
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new Adapter());
        activity.setContentView(recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // measure and layout are called directly so the children exist and have positions before
        // the decoration is queried.
        recycler.layout(0, 0, 400, 800);
        return recycler;
    }

    @Test
    public void dividerDecorationSpacesAndDrawsSelectableRows() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = laidOut(new RecyclerView(activity), activity);
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        // The divider is private, so it is read by reflection. Its intrinsic height sets the line
        // thickness used in the expected offsets.
        Drawable divider = (Drawable) field(decoration, "divider");
        int line = divider.getIntrinsicHeight();
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        RecyclerView.State state = new RecyclerView.State();
        Rect[] offsets = new Rect[4];
        for (int i = 0; i < 4; i++) {
            offsets[i] = new Rect();
            decoration.getItemOffsets(offsets[i], recycler.getChildAt(i), recycler, state);
        }
        // Expected offsets: row 0 gets nothing, and row 2 gets nothing because it is unselectable.
        // Row 1 gets line plus two paddings on top. Row 3, the last row, gets line plus one
        // padding on top and one padding below.
        assertEquals(new Rect(0, 0, 0, 0), offsets[0]);
        assertEquals(new Rect(0, line + 2 * padding, 0, 0), offsets[1]);
        assertEquals(new Rect(0, 0, 0, 0), offsets[2]);
        assertEquals(new Rect(0, line + padding, 0, padding), offsets[3]);

        decoration.onDraw(new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)), recycler, state);
        View last = recycler.getChildAt(3);
        // After onDraw, the divider bounds are those of its last draw: full width, starting at row
        // 3's top and one line high.
        assertEquals(new Rect(0, last.getTop(), 400, last.getTop() + line), divider.getBounds());
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        RecyclerView recycler = new DetachingRecyclerView(activity);
        frame.addView(recycler);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new Adapter());
        assertNotNull(recycler.getAdapter());
        // Removing the view from its parent detaches it, and DetachingRecyclerView must then drop
        // its adapter.
        frame.removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
