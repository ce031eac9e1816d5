/*
 * Callback interface that receives a clicked view together with its position.
 */
package cajon;

import android.view.View;

public interface ClickListenerMenu {
    void onClick(View view, int position);
}
