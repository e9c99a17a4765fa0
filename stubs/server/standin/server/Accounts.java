/*
 * The accounts and billing state of the back end stand-in, kept in memory (the cloud's is in Cloud): clients, their
 * orders, invoices and services, the product catalogue the stand-in ships (the "MobDrive" storage plans), the ban
 * records of SIM cards, the SIM cards (by ICCID) linked to a service, the cloud users' encoded keys and the records
 * of the phone's backed-up files. The endpoint groups read and change it holding its lock (synchronized on it); a
 * group that needs more adds its fields and finders here. Billing is plain: an invoice stays "Unpaid" unless a
 * test's own call pays it (/standin/pay_invoice); paying it puts its order's option into effect and makes its
 * service due one billing cycle later.
 */
package standin.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Accounts {

    /** The client group of agents (its id and name); other clients belong to no group ("0", ""). */
    public static final String AGENTS_ID = "7", AGENTS = "Agents";

    public static class Client {
        public final int id;
        public String firstName, lastName, email, password, country, agentId;
        public String groupId = "0", groupName = "";
        public final LocalDate registrationDate = LocalDate.now();

        Client(int id) {
            this.id = id;
        }
    }

    public static class Order {
        public final int id;
        public final Client client;
        public final Product product;
        public Option option;
        /** "Free Account", "Monthly" or "Annually". */
        public String billingCycle;
        /** "Pending" until accepted (an upgrade: paid), then "Active"; or "Cancelled". */
        public String status = "Pending";
        /** null when free. */
        public Invoice invoice;
        /** The service an upgrade order changes (add_product_from_app.php); null for an order of a new service. */
        public Service upgrades;

        Order(int id, Client client, Product product) {
            this.id = id;
            this.client = client;
            this.product = product;
        }
    }

    public static class Invoice {
        public final int id;
        public final Client client;
        public final String amount;
        public String status = "Unpaid";

        Invoice(int id, Client client, String amount) {
            this.id = id;
            this.client = client;
            this.amount = amount;
        }
    }

    /** What an order provides: the storage of its option, for the SIM card it was ordered for. */
    public static class Service {
        public final int id;
        public final Client client;
        public final Order order;
        public final Product product;
        public final LocalDate registrationDate = LocalDate.now();
        public Option option;
        public String iccid;
        /** null when nothing is ever due (a free account). */
        public LocalDate nextDueDate;
        public String billingCycle;
        public boolean autoRenew;
        /** "Pending" until its order is accepted, then "Active"; any other status disables the account. */
        public String status = "Pending";
        /** Megabytes. */
        public int storage;
        /** The sign-in credentials (update_credentials.php). */
        public String username, password;
        /** Megabytes in use, as the app last reported. */
        public float diskUsage;
        public String firebaseToken, device;
        /** How its invoices are paid: the payment_method of its last plan change (add_product_from_app.php). */
        public String paymentMethod = "";

        Service(int id, Order order) {
            this.id = id;
            this.client = order.client;
            this.order = order;
            this.product = order.product;
        }
    }

    public static class Product {
        public final String pid, name;
        public final List<Option> options;

        Product(String pid, String name, Option... options) {
            this.pid = pid;
            this.name = name;
            this.options = Arrays.asList(options);
        }

        public Option option(String id) {
            for (Option option : options) {
                if (option.id.equals(id)) {
                    return option;
                }
            }
            return null;
        }
    }

    /** A storage option of a product, with its prices in euros. */
    public static class Option {
        public final String id, name;
        /** Megabytes. */
        public final int storage;
        public final String monthly, annually;

        Option(String id, String name, int storage, String monthly, String annually) {
            this.id = id;
            this.name = name;
            this.storage = storage;
            this.monthly = monthly;
            this.annually = annually;
        }
    }

    /** A SIM card banned after repeated wrong serial keys: the count, the phone's model and the time reported. */
    public static class Ban {
        public final int failedTimes;
        public final String device, time;

        Ban(int failedTimes, String device, String time) {
            this.failedTimes = failedTimes;
            this.device = device;
            this.time = time;
        }
    }

    /** A backed-up file of the phone: its user, names, size and S3 key; terminated once gone from the phone. */
    public static class BackupFile {
        public final String user, filename, originalFilename, localFilePath;
        public final long size;
        public LocalDate terminated;

        BackupFile(String user, String filename, String originalFilename, long size, String localFilePath) {
            this.user = user;
            this.filename = filename;
            this.originalFilename = originalFilename;
            this.size = size;
            this.localFilePath = localFilePath;
        }
    }

    /** The catalogue: the storage plans, the first option free. */
    public final List<Product> products = Arrays.asList(new Product("1", "MobDrive",
            new Option("11", "2GB", 2000, "0.00", "0.00"),
            new Option("12", "10GB", 10000, "1.99", "19.99"),
            new Option("13", "50GB", 50000, "4.99", "49.99"),
            new Option("14", "100GB", 100000, "8.99", "89.99")));
    public final Map<Integer, Client> clients = new LinkedHashMap<>();
    public final Map<Integer, Order> orders = new LinkedHashMap<>();
    public final Map<Integer, Invoice> invoices = new LinkedHashMap<>();
    public final Map<Integer, Service> services = new LinkedHashMap<>();
    /** By the SIM card's ICCID. */
    public final Map<String, Ban> bans = new LinkedHashMap<>();
    /** The service each SIM card (by ICCID) signs in to. */
    public final Map<String, Service> sims = new LinkedHashMap<>();
    /** The encoded key each cloud user (by id) uploaded. */
    public final Map<String, byte[]> encodedKeys = new LinkedHashMap<>();
    public final List<BackupFile> backupFiles = new ArrayList<>();
    /** The next id of a client, order, invoice or service: one sequence for all of them. */
    private int nextId = 1;

    public synchronized Client addClient() {
        Client client = new Client(nextId++);
        clients.put(client.id, client);
        return client;
    }

    /**
     * A pending order of the option for the SIM card, with its pending service; an unpaid invoice when it costs
     * anything. A paid plan is due at once, and gives the free option's storage until its invoice is paid; a free
     * one is never due.
     */
    public synchronized Order addOrder(Client client, Product product, Option option, String billingCycle,
                                       String iccid) {
        Order order = new Order(nextId++, client, product);
        order.option = option;
        order.billingCycle = billingCycle;
        orders.put(order.id, order);
        Service service = new Service(nextId++, order);
        service.iccid = iccid;
        service.billingCycle = billingCycle;
        service.option = option;
        service.storage = billingCycle.equals("Free Account") ? option.storage : product.options.get(0).storage;
        if (!billingCycle.equals("Free Account")) {
            service.nextDueDate = LocalDate.now();
            invoice(order);
        }
        services.put(service.id, service);
        return order;
    }

    /**
     * An order changing the service to the option: a free one takes effect at once; another waits, pending, for
     * its unpaid invoice to be paid.
     */
    public synchronized Order addUpgrade(Service service, Option option, String billingCycle) {
        Order order = new Order(nextId++, service.client, service.product);
        order.option = option;
        order.billingCycle = billingCycle;
        order.upgrades = service;
        orders.put(order.id, order);
        if (billingCycle.equals("Free Account")) {
            order.status = "Active";
            upgrade(service, option, billingCycle);
        } else {
            invoice(order);
        }
        return order;
    }

    /** Pays the invoice: its order's option takes effect, and its service is due one billing cycle later. */
    public synchronized void pay(Invoice invoice) {
        invoice.status = "Paid";
        for (Order order : orders.values()) {
            Service service = order.upgrades != null ? order.upgrades : serviceOf(order);
            if (order.invoice == invoice && service != null) {
                if (order.upgrades != null) {
                    order.status = "Active";
                }
                upgrade(service, order.option, order.billingCycle);
                LocalDate due = service.nextDueDate == null ? LocalDate.now() : service.nextDueDate;
                service.nextDueDate = order.billingCycle.equals("Annually") ? due.plusYears(1) : due.plusMonths(1);
            }
        }
    }

    /** Removes the order with its service (unlinking its SIM card) and its invoice. */
    public synchronized void delete(Order order) {
        Service service = serviceOf(order);
        if (service != null) {
            services.remove(service.id);
            sims.remove(service.iccid, service);
        }
        if (order.invoice != null) {
            invoices.remove(order.invoice.id);
        }
        orders.remove(order.id);
    }

    private void invoice(Order order) {
        Option option = order.option;
        order.invoice = new Invoice(nextId++, order.client,
                order.billingCycle.equals("Annually") ? option.annually : option.monthly);
        invoices.put(order.invoice.id, order.invoice);
    }

    private static void upgrade(Service service, Option option, String billingCycle) {
        service.option = option;
        service.storage = option.storage;
        service.billingCycle = billingCycle;
        if (billingCycle.equals("Free Account")) {
            service.nextDueDate = null;
            service.autoRenew = false;
        }
    }

    /** Activates the order and its service, and links the service's SIM card to it. */
    public synchronized void accept(Order order) {
        order.status = "Active";
        Service service = serviceOf(order);
        service.status = "Active";
        if (service.iccid != null && !service.iccid.isEmpty()) {
            sims.put(service.iccid, service);
        }
    }

    public synchronized Client client(String id) {
        return clients.get(number(id));
    }

    public synchronized Client clientByEmail(String email) {
        for (Client client : clients.values()) {
            if (client.email.equalsIgnoreCase(email)) {
                return client;
            }
        }
        return null;
    }

    public synchronized Order order(String id) {
        return orders.get(number(id));
    }

    public synchronized Service service(String id) {
        return services.get(number(id));
    }

    public synchronized Invoice invoice(String id) {
        return invoices.get(number(id));
    }

    public synchronized Service serviceOf(Order order) {
        for (Service service : services.values()) {
            if (service.order == order) {
                return service;
            }
        }
        return null;
    }

    /** The client's latest active service, or null. */
    public synchronized Service activeService(Client client) {
        Service active = null;
        for (Service service : services.values()) {
            if (service.client == client && service.status.equals("Active")) {
                active = service;
            }
        }
        return active;
    }

    /** The service the SIM card signs in to, or null. */
    public synchronized Service sim(String iccid) {
        return sims.get(iccid);
    }

    public synchronized Product product(String pid) {
        for (Product product : products) {
            if (product.pid.equals(pid)) {
                return product;
            }
        }
        return null;
    }

    private static int number(String id) {
        try {
            return Integer.parseInt(String.valueOf(id).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
