package com.ixtatec;

import com.ixtatec.pillowfight.Pillowfight;

/**
 * Stand-in for the operator's community service, which can't be had here.
 */
public final class RequestQueue {

    public RequestQueue(Pillowfight midlet, String language) {
    }

    public static void initialize(Pillowfight midlet, String language) {
    }

    public void queueNicknameFetch(Engine callback) {
    }

    public void queueStatsPair(String nickname, String second, Engine callback) {
    }

    public void queueRequest(int value, String board, String extra, Engine callback) {
    }

    public void queueLoadRecord(String board, int start, Engine callback) {
    }

    public void queueUserStats(String board, Engine callback) {
    }

    public void queueItemQuery(int level, String extra, Engine callback) {
    }

    public void queueRecommendGames(Engine callback) {
    }

    public void stop() {
    }
}
