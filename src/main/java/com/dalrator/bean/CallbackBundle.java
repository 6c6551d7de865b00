package com.dalrator.bean;

import android.os.Bundle;

/**
 * Hands a result back in a Bundle, e.g. the path a file dialog picked under "path".
 */
public interface CallbackBundle {
	void callback(Bundle bundle);
}
