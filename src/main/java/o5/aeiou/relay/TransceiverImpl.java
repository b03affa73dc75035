package o5.aeiou.relay;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Transceiver that keeps posted messages in a PersistentRepository and syncs with the relay at
 * host:port. Each exchange is one connection: a request of strings, framed by length, answered by
 * "ok" or "error" and the result strings.
 */
public abstract class TransceiverImpl implements Transceiver
{
  protected String host;
  protected int port;
  protected PersistentRepository repository;
  protected String userId;

  public TransceiverImpl(String host, int port, PersistentRepository repository, String userId)
  {
    this.host = host;
    this.port = port;
    this.repository = repository;
    this.userId = userId;
  }

  /**
   * Applies a message fetched for this user; false leaves it on the relay for the next sync.
   */
  public abstract boolean process(String message);

  public void schedule(int period, boolean daemon)
  {
    new Timer(daemon).schedule(new TimerTask()
    {
        public void run()
        {
          sync();
        }
    }, 0, period);
  }

  public void post(String addressee, String message)
  {
    try
    {
      this.repository.store(addressee, message);
    }
    catch (SQLException ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Sends the kept messages, deleting each once the relay took it, then fetches the messages
   * waiting for this user and confirms each that process applied.
   */
  public synchronized void sync()
  {
    try
    {
      for (Iterator iter = this.repository.getMessages().iterator(); iter.hasNext();)
      {
        String[] message = (String[]) iter.next();
        exchange(new String[] {"post", message[1], message[2]});
        this.repository.remove(message[0]);
      }
      String[] fetched = exchange(new String[] {"fetch", this.userId});
      for (int i = 1; i < fetched.length; i += 2)
      {
        if (process(fetched[i + 1]))
        {
          exchange(new String[] {"confirm", this.userId, fetched[i]});
        }
      }
    }
    catch (IOException ex)
    {
      System.out.println("Relay nicht erreichbar: " + ex.getMessage());
    }
    catch (SQLException ex)
    {
      ex.printStackTrace();
    }
  }

  public String[] callService(int id, String[] params)
  {
    String[] request = new String[params.length + 2];
    request[0] = "service";
    request[1] = String.valueOf(id);
    System.arraycopy(params, 0, request, 2, params.length);
    try
    {
      String[] reply = exchange(request);
      return Arrays.copyOfRange(reply, 1, reply.length);
    }
    catch (IOException ex)
    {
      System.out.println("Dienst " + id + " fehlgeschlagen: " + ex.getMessage());
      return null;
    }
  }

  /**
   * One request and its reply on a connection of its own; an "error" reply throws.
   */
  protected String[] exchange(String[] request) throws IOException
  {
    Socket socket = new Socket(this.host, this.port);
    try
    {
      write(new DataOutputStream(socket.getOutputStream()), request);
      String[] reply = read(new DataInputStream(socket.getInputStream()));
      if (!reply[0].equals("ok"))
      {
        throw new IOException(String.join(" ", reply));
      }
      return reply;
    }
    finally
    {
      socket.close();
    }
  }

  public static void write(DataOutputStream out, String[] strings) throws IOException
  {
    out.writeInt(strings.length);
    for (int i = 0; i < strings.length; i++)
    {
      byte[] bytes = strings[i].getBytes(StandardCharsets.UTF_8);
      out.writeInt(bytes.length);
      out.write(bytes);
    }
    out.flush();
  }

  public static String[] read(DataInputStream in) throws IOException
  {
    String[] strings = new String[in.readInt()];
    for (int i = 0; i < strings.length; i++)
    {
      byte[] bytes = new byte[in.readInt()];
      in.readFully(bytes);
      strings[i] = new String(bytes, StandardCharsets.UTF_8);
    }
    return strings;
  }
}
