package androidx.fragment.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.calvebex.loader.ViewJobsTest;

/** The app's FragmentContainerView as androidx ships it: its 3-arg constructor hosts the named fragment. */
public class FragmentContainerView extends FrameLayout {
    public ViewJobsTest.Fm hostedBy;

    public FragmentContainerView(Context c, AttributeSet a) { super(c); }

    public FragmentContainerView(Context c, AttributeSet a, ViewJobsTest.Fm fm) {
        super(c);
        if (fm.refuseCtor) throw new IllegalStateException("refused");
        hostedBy = fm;
    }
}
