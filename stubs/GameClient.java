import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the game client, an outside program that the launcher downloads and starts.
 * It writes client-ran.txt, with its arguments, into its working directory, then exits.
 */
public class GameClient {

    public static void main(String[] args) throws Exception {
        Files.writeString(Paths.get("client-ran.txt"), "ran " + String.join(" ", args) + "\n");
    }
}
