/*
 * Stand-in for the media, config, broadcast and metric server of hd.hdmedia, all on one UDP port:
 *   java stubs/HDStandInServer.java PORT CONFIG.json
 * It keeps room membership, relays each audio and video packet to the other members of the
 * sender's room, answers a config request with the JSON file, forwards a broadcast (which anyone
 * may send) to the clients listening to its room, and prints each metric point. Packets are as
 * stubs/hdcodec.c describes: a type letter and '\n'-ended header fields, then the payload.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HDStandInServer {
    public static void main(String[] args) throws Exception {
        DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]), InetAddress.getLoopbackAddress());
        byte[] config = ("C\n" + new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        Map<SocketAddress, String> rooms = new HashMap<>();
        Map<SocketAddress, Set<String>> listened = new HashMap<>();
        System.out.println("listening on " + socket.getLocalPort());
        byte[] buffer = new byte[65536];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            SocketAddress from = packet.getSocketAddress();
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            String[] head = new String(data, StandardCharsets.ISO_8859_1).split("\n", 4);
            switch (head[0]) {
                case "C":
                    socket.send(new DatagramPacket(config, config.length, from));
                    break;
                case "J":
                    rooms.put(from, head[2]);
                    System.out.println("join " + head[1] + " " + head[2]);
                    break;
                case "A":
                case "V":
                    for (Map.Entry<SocketAddress, String> member : rooms.entrySet()) {
                        if (member.getValue().equals(rooms.get(from)) && !member.getKey().equals(from)) {
                            socket.send(new DatagramPacket(data, data.length, member.getKey()));
                        }
                    }
                    break;
                case "L":
                    listened.put(from, new HashSet<>(Arrays.asList(head[2].split("\\$\\$\\$\\$"))));
                    break;
                case "P":
                    for (Map.Entry<SocketAddress, Set<String>> listener : listened.entrySet()) {
                        if (listener.getValue().contains(head[2])) {
                            socket.send(new DatagramPacket(data, data.length, listener.getKey()));
                        }
                    }
                    break;
                case "M":
                    System.out.println("metric " + new String(data, 2, data.length - 2, StandardCharsets.UTF_8));
                    break;
                case "H":
                    System.out.println("heartbeat " + head[1]);
                    break;
            }
        }
    }
}
