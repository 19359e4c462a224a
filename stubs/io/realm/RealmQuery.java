// Stand-in for io.realm.RealmQuery (Realm Java): conditions joined by and() (also implied between
// two conditions) and or(), grouped by beginGroup()/endGroup(); and() binds tighter than or().
// sort, distinct and limit apply in the order they were called. The query runs over the live
// store whenever its results are read after a change.
package io.realm;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class RealmQuery<E> {
    private static final Object OR = "or", AND = "and", BEGIN = "(", END = ")";

    final BaseRealm realm;
    final Class<E> clazz;
    final String className;
    private final RealmResults<E> parent;
    private final List<Object> tokens = new ArrayList<>();
    private final List<Object[]> ops = new ArrayList<>();
    private int pos;

    RealmQuery(BaseRealm realm, Class<E> clazz, String className, RealmResults<E> parent) {
        this.realm = realm;
        this.clazz = clazz;
        this.className = className;
        this.parent = parent;
    }

    private RealmQuery(RealmQuery<E> q) {
        this(q.realm, q.clazz, q.className, q.parent);
        tokens.addAll(q.tokens);
        ops.addAll(q.ops);
    }

    private interface Test {
        boolean test(Object value);
    }

    private interface Pred {
        boolean test(Object object);
    }

    private String[] path(String field) {
        // Field names are checked only for typed queries. With clazz null (a dynamic query), an
        // unknown name passes here, where Realm throws IllegalArgumentException.
        if (clazz != null) {
            Class<?> c = clazz;
            for (String name : field.split("\\.")) {
                Store.Meta m = Store.meta(c);
                c = m.targets[m.field(name)];
            }
        }
        return field.split("\\.");
    }

    private RealmQuery<E> add(String field, Test test) {
        final String[] path = path(field);
        tokens.add((Pred) o -> test.test(BaseRealm.value(o, path)));
        return this;
    }

    static boolean same(Object a, Object b, boolean ignoreCase) {
        if (a == null || b == null) return a == b;
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float)
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        if (ignoreCase && a instanceof String && b instanceof String) return ((String) a).equalsIgnoreCase((String) b);
        return a.equals(b);
    }

    private static String fold(String s, Case c) {
        return c == Case.INSENSITIVE ? s.toLowerCase(Locale.ROOT) : s;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return add(field, v -> same(v, value, false));
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return add(field, v -> same(v, value, false));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return add(field, v -> same(v, value, false));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return add(field, v -> same(v, value, false));
    }

    public RealmQuery<E> notEqualTo(String field, String value) {
        return add(field, v -> !same(v, value, false));
    }

    public RealmQuery<E> notEqualTo(String field, Long value) {
        return add(field, v -> !same(v, value, false));
    }

    public RealmQuery<E> notEqualTo(String field, Integer value) {
        return add(field, v -> !same(v, value, false));
    }

    public RealmQuery<E> notEqualTo(String field, Boolean value) {
        return add(field, v -> !same(v, value, false));
    }

    public RealmQuery<E> contains(String field, String value) {
        return contains(field, value, Case.SENSITIVE);
    }

    /** A null string contains nothing; an empty or null needle is contained in every string. */
    public RealmQuery<E> contains(String field, String value, Case casing) {
        final String needle = value == null ? "" : fold(value, casing);
        return add(field, v -> v instanceof String && fold((String) v, casing).contains(needle));
    }

    public RealmQuery<E> endsWith(String field, String value) {
        return add(field, v -> v instanceof String && ((String) v).endsWith(value));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, long value) {
        return add(field, v -> v instanceof Number && ((Number) v).longValue() >= value);
    }

    public RealmQuery<E> lessThanOrEqualTo(String field, long value) {
        return add(field, v -> v instanceof Number && ((Number) v).longValue() <= value);
    }

    public RealmQuery<E> isNull(String field) {
        return add(field, v -> v == null);
    }

    public RealmQuery<E> isNotNull(String field) {
        return add(field, v -> v != null);
    }

    private static boolean empty(Object v) {
        return v instanceof String ? ((String) v).isEmpty() : v instanceof List ? ((List<?>) v).isEmpty()
                : v instanceof byte[] && ((byte[]) v).length == 0;
    }

    /** An empty string, list or byte array (not null). */
    public RealmQuery<E> isEmpty(String field) {
        return add(field, RealmQuery::empty);
    }

    public RealmQuery<E> isNotEmpty(String field) {
        return add(field, v -> !empty(v));
    }

    public RealmQuery<E> or() {
        tokens.add(OR);
        return this;
    }

    public RealmQuery<E> and() {
        tokens.add(AND);
        return this;
    }

    public RealmQuery<E> beginGroup() {
        tokens.add(BEGIN);
        return this;
    }

    public RealmQuery<E> endGroup() {
        tokens.add(END);
        return this;
    }

    public RealmQuery<E> sort(String field) {
        return sort(new String[]{field}, new Sort[]{Sort.ASCENDING});
    }

    public RealmQuery<E> sort(String field, Sort order) {
        return sort(new String[]{field}, new Sort[]{order});
    }

    public RealmQuery<E> sort(String[] fields, Sort[] orders) {
        if (fields.length != orders.length) throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        String[][] paths = new String[fields.length][];
        for (int i = 0; i < fields.length; i++) paths[i] = path(fields[i]);
        ops.add(new Object[]{"sort", paths, orders.clone()});
        return this;
    }

    /** Keeps the first object of each value of the field. */
    public RealmQuery<E> distinct(String field) {
        ops.add(new Object[]{"distinct", path(field)});
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        if (limit < 1) throw new IllegalArgumentException("Only limits >= 1 are allowed. Yours was: " + limit);
        ops.add(new Object[]{"limit", limit});
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(new RealmQuery<>(this), true);
    }

    /** Results that are empty and not loaded until the calling thread's Looper loads them and calls their listeners. */
    public RealmResults<E> findAllAsync() {
        return new RealmResults<>(new RealmQuery<>(this), false);
    }

    public E findFirst() {
        List<E> all = evaluate();
        return all.isEmpty() ? null : all.get(0);
    }

    // ---- evaluation ---------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    List<E> evaluate() {
        realm.lock();
        try {
            List<?> base = parent != null ? new ArrayList<>(parent.current()) : realm.rows(clazz, className);
            pos = 0;
            Pred where = parseOr();
            List<E> out = new ArrayList<>();
            for (Object o : base) {
                if (where.test(o)) out.add((E) o);
            }
            for (Object[] op : ops) {
                if (op[0] == "sort") {
                    String[][] paths = (String[][]) op[1];
                    Sort[] orders = (Sort[]) op[2];
                    Collections.sort(out, (a, b) -> {
                        for (int i = 0; i < paths.length; i++) {
                            int c = compare(BaseRealm.value(a, paths[i]), BaseRealm.value(b, paths[i]));
                            if (c != 0) return orders[i] == Sort.DESCENDING ? -c : c;
                        }
                        return 0;
                    });
                } else if (op[0] == "distinct") {
                    Set<Object> seen = new HashSet<>();
                    List<E> kept = new ArrayList<>();
                    for (E o : out) {
                        Object v = BaseRealm.value(o, (String[]) op[1]);
                        if (v instanceof Number) v = ((Number) v).doubleValue();
                        if (v instanceof byte[]) v = ByteBuffer.wrap((byte[]) v);
                        if (seen.add(v)) kept.add(o);
                    }
                    out = kept;
                } else if (out.size() > (Long) op[1]) {
                    out = new ArrayList<>(out.subList(0, (int) (long) (Long) op[1]));
                }
            }
            return out;
        } finally {
            realm.unlock();
        }
    }

    /** Sort order: null first, numbers by value, strings ignoring case first, booleans false first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float)
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof String && b instanceof String) {
            int c = String.CASE_INSENSITIVE_ORDER.compare((String) a, (String) b);
            return c != 0 ? c : ((String) a).compareTo((String) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        return 0;
    }

    private Pred parseOr() {
        Pred left = parseAnd();
        while (pos < tokens.size() && tokens.get(pos) == OR) {
            pos++;
            // An or() at the end, before endGroup() or before another or() is skipped here. Realm
            // rejects an OR that has no right-hand side.
            if (pos >= tokens.size() || tokens.get(pos) == END || tokens.get(pos) == OR) continue;
            Pred l = left, r = parseAnd();
            left = o -> l.test(o) || r.test(o);
        }
        return left;
    }

    private Pred parseAnd() {
        Pred left = parsePrimary();
        while (pos < tokens.size()) {
            Object t = tokens.get(pos);
            if (t == AND) {
                pos++;
                continue;
            }
            if (t == OR || t == END) break;
            Pred l = left, r = parsePrimary();
            left = o -> l.test(o) && r.test(o);
        }
        return left;
    }

    private Pred parsePrimary() {
        while (pos < tokens.size() && tokens.get(pos) == AND) pos++;
        // A missing operand (a leading or(), or an empty group) matches every object in this stub.
        // Realm throws instead.
        if (pos >= tokens.size()) return o -> true;
        Object t = tokens.get(pos);
        if (t == OR || t == END) return o -> true;
        pos++;
        if (t == BEGIN) {
            Pred group = parseOr();
            // This stub quietly closes a group that was never ended. Realm rejects a query with
            // unbalanced groups.
            if (pos < tokens.size() && tokens.get(pos) == END) pos++;
            return group;
        }
        return (Pred) t;
    }
}
