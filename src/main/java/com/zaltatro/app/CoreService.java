package com.zaltatro.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Voice messages whose transcript was asked for and is still awaited, as "<owner_id>_<id>" (the
 * form recogniseAudioMessage takes). audioIdsCounts holds, at the same index, how many times the
 * thread was loaded again for it; MessageAdapter.retryVoiceLoad adds to it and drops both entries.
 * Synchronized lists, as the request's callback adds from a worker thread.
 */
public class CoreService {
    public static final List<String> audioIds = Collections.synchronizedList(new ArrayList<String>());
    public static final List<Integer> audioIdsCounts = Collections.synchronizedList(new ArrayList<Integer>());
}
