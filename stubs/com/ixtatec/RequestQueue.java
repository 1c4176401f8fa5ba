package com.ixtatec;

import com.ixtatec.pillowfight.Pillowfight;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the operator's community service, which can't be had here. It keeps the service's
 * records, shared by every queue the game opens, in a record store of its own, so that they last
 * between runs as the phone's do: the nickname registered on this phone, every score submitted to
 * each board, and the highest level players reached. Each request is
 * answered a moment later from the queue's own thread, through the callbacks of the Engine the
 * game hands in; a stopped queue answers nothing more.
 */
public final class RequestQueue implements Runnable {
    private static final int NICKNAME = 0;
    private static final int REGISTER = 1;
    private static final int SUBMIT = 2;
    private static final int BOARD = 3;
    private static final int STATS = 4;
    private static final int GAMES = 5;
    private static final int LEVEL = 6;
    private static final int LATENCY = 300;
    // The service's own catalogue of recommended games.
    private static final String[] CATALOGUE = {"Snowball Duel", "Kite Race", "Puzzle Farm"};
    private static final String STORE = "COMMUNITY";

    private static String nickname;
    // Scores as {board, nickname, score}, in the order they came.
    private static Vector scores = new Vector();
    private static int bestLevel;
    // Set by a test to make the service answer every request with its failure.
    static boolean unavailable;

    static {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                nickname = in.readUTF();
                bestLevel = in.readInt();
                for (int i = in.readInt(); i > 0; i--) {
                    scores.addElement(new Object[] {in.readUTF(), in.readUTF(), new Integer(in.readInt())});
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private final Vector requests = new Vector();
    private boolean running;
    private boolean stopped;

    public RequestQueue(Pillowfight midlet, String language) {
        initialize(midlet, language);
    }

    // The game reports its language here; the stand-in answers in no language of its own, so it needs nothing.
    public static void initialize(Pillowfight midlet, String language) {
    }

    public void queueNicknameFetch(Engine callback) {
        queue(NICKNAME, 0, null, null, callback);
    }

    // Registers the nickname, with the phone number as second field on some operators.
    public void queueRegistration(String nickname, String phoneNumber, Engine callback) {
        queue(REGISTER, 0, nickname, phoneNumber, callback);
    }

    // A score for the named board, or with no board the level a player reached.
    public void queueScoreSubmit(int value, String board, String extra, Engine callback) {
        queue(SUBMIT, value, board, extra, callback);
    }

    public void queueBoardFetch(String board, int start, Engine callback) {
        queue(BOARD, start, board, null, callback);
    }

    public void queueUserStats(String board, Engine callback) {
        queue(STATS, 0, board, null, callback);
    }

    // Whether any player has reached the level.
    public void queueLevelQuery(int level, String extra, Engine callback) {
        queue(LEVEL, level, null, extra, callback);
    }

    public void queueRecommendGames(Engine callback) {
        queue(GAMES, 0, null, null, callback);
    }

    public synchronized void stop() {
        this.stopped = true;
        this.requests.removeAllElements();
    }

    private synchronized void queue(int kind, int value, String text, String second, Engine callback) {
        this.requests.addElement(new Object[] {new Integer(kind), new Integer(value), text, second, callback});
        if (!this.running) {
            this.running = true;
            new Thread(this).start();
        }
    }

    public void run() {
        while (true) {
            Object[] request;
            synchronized (this) {
                if (this.stopped || this.requests.isEmpty()) {
                    this.running = false;
                    return;
                }
                request = (Object[]) this.requests.elementAt(0);
                this.requests.removeElementAt(0);
            }
            try {
                Thread.sleep(LATENCY);
            } catch (InterruptedException e) {
            }
            synchronized (this) {
                if (this.stopped) {
                    this.running = false;
                    return;
                }
            }
            answer(((Integer) request[0]).intValue(), ((Integer) request[1]).intValue(), (String) request[2], (String) request[3], (Engine) request[4]);
        }
    }

    private static void answer(int kind, int value, String text, String second, Engine callback) {
        switch (kind) {
            case NICKNAME:
                if (unavailable) {
                    callback.onNicknameFetchFailed(-1);
                } else if (nickname == null) {
                    // -40: this phone has no nickname registered yet.
                    callback.onNicknameFetchFailed(-40);
                } else {
                    callback.onNicknameFound(nickname);
                }
                break;
            case REGISTER:
                if (unavailable) {
                    callback.onRegisterFailed(null, 0);
                } else if (text.length() < 3) {
                    callback.onRegisterFailed("A nickname needs 3 characters or more.", 1);
                } else if (text.equals(nickname)) {
                    callback.onNicknameFound(nickname);
                } else {
                    nickname = text;
                    save();
                    callback.onRegistered(nickname, "Welcome to the community, " + nickname + "!");
                }
                break;
            case SUBMIT:
                if (unavailable || nickname == null) {
                    callback.onScoreSendFailed();
                } else if (text == null) {
                    bestLevel = Math.max(bestLevel, value);
                    save();
                    callback.onScoreSent(0, "");
                } else {
                    scores.addElement(new Object[] {text, nickname, new Integer(value)});
                    save();
                    callback.onScoreSent(rank(text, value), nickname + " " + value);
                }
                break;
            case BOARD:
                if (unavailable) {
                    callback.onBoardFailed();
                } else {
                    callback.onBoardLoaded(board(text), text, 0);
                }
                break;
            case STATS:
                callback.onStatsLoaded(unavailable ? new Hashtable() : stats(text), true);
                break;
            case GAMES:
                if (unavailable) {
                    callback.onGamesFailed();
                } else {
                    Vector games = new Vector();
                    for (int i = 0; i < CATALOGUE.length; i++) {
                        games.addElement(CATALOGUE[i]);
                    }
                    callback.onGamesLoaded(games);
                }
                break;
            default:
                // Level 1 is where every player starts; each level reached opens the next.
                if (!unavailable && value <= bestLevel + 1) {
                    callback.onLevelReached(value);
                } else {
                    callback.onLevelNotReached();
                }
                break;
        }
    }

    // Writes the records as one: the nickname, the best level and each score.
    private static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(nickname);
            out.writeInt(bestLevel);
            out.writeInt(scores.size());
            for (int i = 0; i < scores.size(); i++) {
                Object[] entry = (Object[]) scores.elementAt(i);
                out.writeUTF((String) entry[0]);
                out.writeUTF((String) entry[1]);
                out.writeInt(((Integer) entry[2]).intValue());
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // 1 plus the number of better scores on the board.
    private static int rank(String board, int score) {
        int rank = 1;
        for (int i = 0; i < scores.size(); i++) {
            Object[] entry = (Object[]) scores.elementAt(i);
            if (entry[0].equals(board) && ((Integer) entry[2]).intValue() > score) {
                rank++;
            }
        }
        return rank;
    }

    // The board's scores, best first, with the rank of this phone's best one (0 for none).
    private static GameScreen board(String board) {
        Vector sorted = new Vector();
        for (int i = 0; i < scores.size(); i++) {
            Object[] entry = (Object[]) scores.elementAt(i);
            if (entry[0].equals(board)) {
                int at = 0;
                while (at < sorted.size() && ((Integer) ((Object[]) sorted.elementAt(at))[2]).intValue() >= ((Integer) entry[2]).intValue()) {
                    at++;
                }
                sorted.insertElementAt(entry, at);
            }
        }
        GameScreen table = new GameScreen(false);
        table.numEntries = sorted.size();
        table.ranks = new int[table.numEntries];
        table.nicknames = new String[table.numEntries];
        table.scores = new int[table.numEntries];
        for (int i = 0; i < table.numEntries; i++) {
            Object[] entry = (Object[]) sorted.elementAt(i);
            table.ranks[i] = i + 1;
            table.nicknames[i] = (String) entry[1];
            table.scores[i] = ((Integer) entry[2]).intValue();
            if (table.formatVersion == 0 && entry[1].equals(nickname)) {
                table.formatVersion = i + 1;
            }
        }
        return table;
    }

    // This phone's scores on the board: best, best rank, average, lowest and the last one.
    private static Hashtable stats(String board) {
        Hashtable stats = new Hashtable();
        int count = 0;
        int sum = 0;
        int high = 0;
        int low = 0;
        int last = 0;
        for (int i = 0; i < scores.size(); i++) {
            Object[] entry = (Object[]) scores.elementAt(i);
            if (entry[0].equals(board) && entry[1].equals(nickname)) {
                last = ((Integer) entry[2]).intValue();
                high = count == 0 || last > high ? last : high;
                low = count == 0 || last < low ? last : low;
                sum += last;
                count++;
            }
        }
        if (count > 0) {
            stats.put("highScore", new Integer(high));
            stats.put("bestRank", new Integer(rank(board, high)));
            stats.put("avgScore", new Integer(sum / count));
            stats.put("lowScore", new Integer(low));
            stats.put("lastPlay", new Integer(last));
        }
        return stats;
    }
}
