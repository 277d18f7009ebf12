// Stand-in under the name DialogHelp imports: the served waitingdots 0.1.0 keeps this view in
// pl.tajchert.sample, so this class only hands on to it.
package pl.tajchert.waitingdots;

import android.content.Context;
import android.util.AttributeSet;

public class DotsTextView extends pl.tajchert.sample.DotsTextView {

    public DotsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
