package relay;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import o5.aeiou.relay.TransceiverImpl;

/**
 * Stand-in for the relay server: keeps the messages per addressee in memory, hands them out on a
 * fetch and drops one only when its addressee confirms it. Service 1 answers the number of messages
 * waiting for each user id given; any other service gets an error. Speaks the framing of
 * TransceiverImpl, one exchange a connection. Start: java relay.RelayServer PORT
 */
public class RelayServer extends Thread
{
	protected ServerSocket socket;
	protected Map boxes = new HashMap();
	protected long lastId;

	public RelayServer(int port)
	throws IOException
	{
		socket = new ServerSocket(port);
		setDaemon(true);
	}

	public static void main(String[] args)
	throws IOException
	{
		RelayServer server = new RelayServer(Integer.parseInt(args[0]));
		System.out.println("Relay auf Port " + server.getPort());
		server.run();
	}

	public int getPort()
	{
		return socket.getLocalPort();
	}

	public void run()
	{
		while (true)
		{
			try (Socket client = socket.accept())
			{
				String[] request = TransceiverImpl.read(new DataInputStream(client.getInputStream()));
				TransceiverImpl.write(new DataOutputStream(client.getOutputStream()), answer(request));
			}
			catch (IOException exc)
			{
				exc.printStackTrace();
			}
		}
	}

	protected synchronized String[] answer(String[] request)
	{
		List reply = new ArrayList();
		reply.add("ok");
		if (request[0].equals("post"))
			box(request[1]).put(String.valueOf(++lastId), request[2]);
		else if (request[0].equals("fetch"))
			for (Iterator iter = box(request[1]).entrySet().iterator(); iter.hasNext();)
			{
				Map.Entry entry = (Map.Entry) iter.next();
				reply.add(entry.getKey());
				reply.add(entry.getValue());
			}
		else if (request[0].equals("confirm"))
			box(request[1]).remove(request[2]);
		else if (request[0].equals("service") && request[1].equals("1"))
			for (int i = 2; i < request.length; i++)
				reply.add(String.valueOf(box(request[i]).size()));
		else
			return new String[] {"error", "unknown request " + String.join(" ", request)};
		return (String[]) reply.toArray(new String[0]);
	}

	protected Map box(String addressee)
	{
		Map box = (Map) boxes.get(addressee);
		if (box == null)
		{
			box = new LinkedHashMap();
			boxes.put(addressee, box);
		}
		return box;
	}
}
