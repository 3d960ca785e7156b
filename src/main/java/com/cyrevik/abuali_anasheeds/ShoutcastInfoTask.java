/*
 * Fetches a stream's status on the background thread: doInBackground passes an Answer to
 * MetadataFetcher.fetchStatus for the first URL, and onPostExecute hands whatever Answer holds to
 * the listener on the main thread. The result is read as soon as fetchStatus returns, so only a
 * report made before it returns is kept.
 */
package com.cyrevik.abuali_anasheeds;

/**
 * Fetches a live stream's SHOUTcast status with MetadataFetcher. A stream that gives no status
 * answers TrackResult.empty().
 */
final class ShoutcastInfoTask extends MetadataTask<String, TrackResult> {

    interface Listener {
        void onShoutcastInfo(TrackResult result);
    } // end Listener

    ShoutcastInfoTask(final Listener _listener) {
        listener = _listener;
    } // end ShoutcastInfoTask

    final Listener listener;

    @Override
    protected TrackResult doInBackground(final String... urls) {
        Answer answer = new Answer();
        MetadataFetcher.fetchStatus(urls[0], answer);
        return answer.result;
    } // end doInBackground

    @Override
    protected void onPostExecute(final TrackResult result) {
        listener.onShoutcastInfo(result);
    } // end onPostExecute

    /**
     * Keeps the fetched status; an error leaves the empty one.
     */
    private static final class Answer implements MetadataFetcher.ResultCallback {

        /**
         * Starts as the shared empty result, so a listener can test for "no status" with ==.
         */
        TrackResult result = TrackResult.empty();

        @Override
        public void onResult(final TrackResult _result) {
            result = _result;
        } // end onResult

        @Override
        public void onError(final String response, final int error) {
        } // end onError
    } // end Answer
} // end ShoutcastInfoTask
