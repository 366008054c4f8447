/*
 * Talks to two lists of servers from background work. Each RatesSocket starts a thread that tries
 * the game servers in order: it opens a TCP socket, sends one line with the device id, login,
 * package and total score, starts a two-second watchdog that closes the socket, and reads one
 * reply line of rates that it hands to the game menu. All RatesSocket objects share
 * downloadThread, so a new one interrupts the thread of the one before. FileHelper reads the
 * non-empty lines of an app-private file and copies a file over HTTP from the first ad server that
 * serves it.
 */
package ru.elvetec.gamelib;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

class NetworkDownloader {

    /**
     * Tried in list order; with an empty gameServers list the rates thread ends without
     * connecting, and with an empty adServers list downloadFile does nothing.
     */
    ArrayList<ServerAddress> gameServers = new ArrayList<>();
    ArrayList<ServerAddress> adServers = new ArrayList<>();

    private RatesSocket connection;
    private Thread downloadThread;
    FileHelper fileHelper = new FileHelper();

    /**
     * The first call makes an id from two random ints written one after the other in decimal and
     * saves it under device_id; later calls return the saved text. Example: 123 and -45 give
     * 123-45.
     */
    private String getDeviceId() {
        String deviceId = SettingsStore.readString("device_id", GameApplication.getContext());
        if (deviceId == null) {
            deviceId = "";
            deviceId+=new Random().nextInt();
            deviceId+=new Random().nextInt();
            SettingsStore.saveString("device_id", GameApplication.getContext(), deviceId);
        }
        return deviceId;
    }

    /**
     * Closes the current socket first, then calls updateAllLevelsScore before the new RatesSocket
     * starts the thread that later reads getScoreAllLevels.
     */
    void reconnect(){
        if (connection!=null) connection.close();
        GameApplication.getMainActivity().updateAllLevelsScore();
        connection = new RatesSocket();
    }

    class ServerAddress {
        private final String host;
        private final int port;

        ServerAddress(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    class RatesSocket {
        private BufferedReader reader;
        private PrintWriter writer;
        private Socket socket;

        RatesSocket(){
            Runnable downloaderRun = new Runnable() {
                @Override
                public void run() {
                    for (ServerAddress server : gameServers){
                        try {
                            Log.i("Network_Log", "GameRatesDawnloader started " + server.host);
                            connect(server.host, server.port);
                            // connect swallows its IOException. A null reader or writer moves on
                            // to the next server. Interruption comes from a newer RatesSocket, and
                            // closes the socket this run opened.
                            if (Thread.currentThread().isInterrupted()) { close(); return; }
                            if (reader == null||writer == null) continue;
                            Log.i("Network_Log", "GameRatesDawnloader Socket connection created " + server.host);
                            sendDeviceInfo();
                            if (Thread.currentThread().isInterrupted()) { close(); return; }
                            // Captures the socket of this attempt and closes it after two seconds
                            // if still open; a readLine still blocked on it then throws, which
                            // readRates turns into false. An interrupted sleep closes it early.
                            Runnable checker = new Runnable() {
                                @Override
                                public void run() {
                                    Socket sock = socket;
                                    try {
                                        TimeUnit.SECONDS.sleep(2);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    Log.i("Network_Log", "GameRatesDawnloader checker timeout");
                                    if (!sock.isClosed()) {
                                        try {
                                            Log.i("Network_Log", "GameRatesDawnloader checker close socket");
                                            sock.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            };
                            GameApplication.getMainActivity().runIt_parallelThread(checker);
                            Log.i("Network_Log", "GameRatesDawnloader sendRequest " + server.host);
                            // Success ends the whole run; a missing or unparsable reply falls
                            // through to close and the next server.
                            if (readRates()) {
                                Log.i("Network_Log", "GameRatesDawnloader ends " + server.host);
                                close();
                                return;
                            }
                        } catch (Exception | Error e) {
                            GameApplication.getMainActivity().getMyAnalitics().sendError(e, "Exception in GameRatesDawnloader run");
                            }
                        close();
                    }
                }
            };
            // The old thread checks for the interrupt only after connect, after sending and before
            // publishing rates.
            if (downloadThread != null) downloadThread.interrupt();
            downloadThread = GameApplication.getMainActivity().runIt_parallelThread(downloaderRun);
        }

        /**
         * Appended to every line sent, and a received line is handled only when it contains this
         * text.
         */
        static final String END_OF_MESSAGE = "|?!|!|!?|";

        private void close(){
            try {
                if (socket!=null) socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void sendRate(String rate){
            if (writer == null) return;
            writer.println("game_rate|" + rate + END_OF_MESSAGE);
        }

        /**
         * Resolves the host and opens a blocking socket with a UTF-8 reader and an auto-flushing
         * writer, so each println in sendRate goes out at once. An IOException is only logged and
         * the fields keep their earlier values.
         */
        private void connect(String host, int port) {
            try {
                InetAddress address=InetAddress.getByName(host);
                socket = new Socket(address, port);
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(),"UTF-8"));
                writer = new PrintWriter(socket.getOutputStream(), true);
            } catch (IOException e) {
                Log.e("Network_Log", "Can't create connection");
            }
        }

        /**
         * Skips up to the first |, then reads id|name|count triples. Example:
         * "r|1|Bob|50||?!|!|!?|" yields one Rate with id 1, name Bob and count 50; the next triple
         * starts with the empty text before the end marker, parseInt throws and parsing stops.
         */
        private boolean readRates() {
            if (reader == null) return false;
            String s = null;
            try {
                s = reader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (s != null && s.contains(END_OF_MESSAGE)) {
                {
                    s = s.substring(s.indexOf("|")+1);
                    List<Rate> rates = new ArrayList<>(11);
                    String[] item;
                    while (s.contains("|")) {
                        item = new String[3];
                        item[0] = s.substring(0, s.indexOf("|"));
                        s = s.substring(s.indexOf("|")+1);
                        if (!s.contains("|")) break;
                        item[1] = s.substring(0, s.indexOf("|"));
                        s = s.substring(s.indexOf("|")+1);
                        if (!s.contains("|")) break;
                        item[2] = s.substring(0, s.indexOf("|"));
                        s = s.substring(s.indexOf("|")+1);
                        try {
                            // Rate takes id, count, name, so the middle field of each triple is
                            // the name and the last the count.
                            rates.add(new Rate(Integer.parseInt(item[0]), Integer.parseInt(item[2]), item[1]));
                        }catch (Exception ignored){
                            break;
                        }
                    }
                    // A newer RatesSocket has interrupted this thread, so its rates are not
                    // published.
                    if (Thread.currentThread().isInterrupted()) return false;
                    GameApplication.getMainActivity().getGlesView().renderer.screenManager.gameMenu.setLevels(rates);
                    return true;
                }
            }
            return false;
        }

        /**
         * Sends one line: game_rate|deviceId|login|package|score followed by END_OF_MESSAGE.
         */
        private void sendDeviceInfo() {
            StringBuilder sb = new StringBuilder(getDeviceId());
            sb.append("|");
            sb.append(GameActivity.getLogin());
            sb.append("|");
            sb.append(GameApplication.getContext().getPackageName());
            sb.append("|");
            sb.append(GameApplication.getMainActivity().getScoreAllLevels());
            sendRate(sb.toString());
        }

        /**
         * One parsed entry of the reply, passed in a list to setLevels.
         */
        class Rate{
            int id;
            int count;
            String name;
            Rate(int id, int count, String name){
                this.id=id;
                this.count=count;
                this.name=name;
            }
        }
    }

    class FileHelper{
        /**
         * Returns the file's non-empty lines; lines of spaces are kept. A file that cannot be
         * opened gives an empty list, and a read error part way returns the lines read before it.
         */
        ArrayList<String> readLines(String fileName, Activity activity){
            ArrayList<String> list = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(activity.openFileInput(fileName)))) {
                String line;
                list = new ArrayList<>();
                while ((line = reader.readLine()) != null) {
                    if (line.equalsIgnoreCase("")||line.length()==0) continue;
                        list.add(line);
                }
                Log.i("FileHelper", fileName + " read success. ");
            } catch (IOException e) {
                Log.e("FileHelper","readFile "+fileName);
                e.printStackTrace();
            }
            return list;
        }

        /**
         * Tries ad servers in order and returns after the first complete copy into filesDir. The
         * URL is host + ":" + port, so host must carry the scheme or URL throws
         * MalformedURLException. FileOutputStream truncates, so a later attempt overwrites a
         * partial file, and a copy that breaks off is deleted.
         */
        void downloadFile(String fileName){
            Log.d("FileHelper", "file " + fileName + "  -start dawnloadFile");
            long startTime = System.currentTimeMillis();
            OutputStream output=null;
            InputStream input=null;
            HttpURLConnection connection=null;
            for (ServerAddress server : adServers) {
                try {
                    connection = (HttpURLConnection)
                            new URL(server.host+":"+server.port+"/ad_settings/"+fileName).openConnection();
                    connection.connect();
                    input = connection.getInputStream();
                    output = new FileOutputStream(new File(GameApplication.getContext().getFilesDir() + "/" + fileName));
                    byte data[] = new byte[8];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    Log.d("FileHelper", "file " + fileName + "  -dawnloaded. time=" + (System.currentTimeMillis() - startTime));
                    return;
                }  catch (MalformedURLException e) {
                    Log.e("FileHelper","dawnloadFile malformed url error", e);                ;
                } catch (IOException e) {
                    Log.e("FileHelper","dawnloadFile io error", e);
                    if (output != null) new File(GameApplication.getContext().getFilesDir() + "/" + fileName).delete();
                }  catch (SecurityException e) {
                    Log.e("FileHelper","dawnloadFile security error", e);
                }  catch (Throwable e) {
                    // Any other throwable is reported to analytics, and the loop goes on to the
                    // next server.
                    GameApplication.getMainActivity().getMyAnalitics().sendError(e,"dawnloadFile"+fileName);
                }  finally {
                    try {
                        if (output != null) output.close();
                        if (input != null) input.close();
                    } catch (IOException ignored) {
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }
    }
}
