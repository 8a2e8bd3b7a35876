package com.dranelix.LaguJudikaOffline;

import android.os.AsyncTask;

// SKELETON: to be written (issue 7)
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
