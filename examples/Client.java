/*
 * Runs one sample database session: it loads the config from the first argument or the default
 * path, starts the framework, takes the adapter named by the second argument (default rmi) from
 * application client, and waits for it. It then recreates table item, inserts three rows in one
 * call, prints rows from id 2 up, and shows the duplicate key error. done runs in every case.
 */
import java.sql.ResultSet;

import ru.miviza.avalanche.Avalanche;
import ru.miviza.avalanche.AvalancheRemote;
import ru.miviza.avalanche.dispatch.ThresholdBrick;
import ru.miviza.avalanche.sql.Adapter;
import ru.miviza.avalanche.sql.ExecuteSet;
import ru.miviza.avalanche.sql.Query;

/** Example client: SQL on the Database of the example server through an adapter.
 *  Arguments: the client config (examples/client.xml) and the adapter's name (rmi).
 */
public class Client {

	public static void main(String[] args) throws Exception {
		Avalanche avalanche = new Avalanche();
		avalanche.setConfig(args.length > 0 ? args[0] : "examples/client.xml");
		avalanche.readConfig();
		avalanche.init();
		String name = args.length > 1 ? args[1] : "rmi";
		ThresholdBrick adapter = (ThresholdBrick) avalanche.getApplication("client").getAdapter(name);
		// Polls every 100 ms for at most 600 tries, about 60 seconds, and goes on even if isReady
		// never becomes true.
		for (int i = 0; i < 600 && !adapter.isReady(); i++) {
			Thread.sleep(100);
		}
		Adapter db = (Adapter) adapter;
		try {
			db.execute("drop table if exists item", new Object[0]);
			db.execute("create table item(id int primary key, name varchar(40))", new Object[0]);
			ExecuteSet[] sets = db.execute(new Query("insert into item values(?, ?)", 1, "one via " + name),
					new Query("insert into item values(?, ?)", 2, "two via " + name),
					new Query("insert into item values(?, ?)", 3, "three via " + name));
			System.out.println("Inserted in one transaction: " + sets.length + " statements");
			ResultSet rows = db.select("select id, name from item where id >= ? order by id", 2);
			while (rows.next()) {
				System.out.println(rows.getInt("id") + " " + rows.getString("name"));
			}
			try {
				// Key 1 already exists, so this insert is expected to fail; an AvalancheRemote is
				// printed, other exceptions reach the finally block.
				db.execute("insert into item values(?, ?)", 1, "duplicate");
			} catch (AvalancheRemote e) {
				System.out.println("Failing statement: " + e.getMessage());
			}
		} finally {
			avalanche.done();
		}
	}
}
