// Stand-in for AkkaraDB's native storage engine: implements the JNI functions of AkkEngine and
// NativeScanCursor over an ordered in-memory map. Every mode but ULTRA_FAST appends each write to
// <dataDir>/akkara.log and replays it on open. Payload formats: SchemaSerializer and AstSerializer.
#include <jni.h>
#include <sys/stat.h>
#include <cmath>
#include <cstdio>
#include <cstring>
#include <map>
#include <mutex>
#include <stdexcept>
#include <string>
#include <vector>

using Bytes = std::string;
struct Fail : std::runtime_error { using std::runtime_error::runtime_error; };

// ---- storage ----

struct Undo { long long seq; Bytes key; bool had; Bytes old; };

struct Engine {
    std::map<Bytes, Bytes> data;  // std::string orders bytes as unsigned, so this is bytewise order
    std::vector<Undo> log;        // the version log, oldest first
    long long seq = 0;            // the sequence number of the last write
    bool logOn = true;
    FILE* file = nullptr;
    std::mutex mu;

    void record(const Bytes& r) {
        if (file && (fwrite(r.data(), 1, r.size(), file) != r.size() || fflush(file) != 0)) throw Fail("write to akkara.log failed");
    }

    // op 1 is put, op 2 remove; each takes the next sequence number.
    void write(int op, const Bytes& k, const Bytes& v, bool logged, bool persist) {
        if (persist) {
            Bytes r{char(op), char(logged)};
            auto len = [&](const Bytes& b) { uint32_t n = b.size(); r.append((char*)&n, 4); r += b; };
            len(k);
            if (op == 1) len(v);
            record(r);
        }
        auto it = data.find(k);
        ++seq;
        if (logged) log.push_back({seq, k, it != data.end(), it != data.end() ? it->second : Bytes()});
        if (op == 1) data[k] = v;
        else if (it != data.end()) data.erase(it);
    }

    void rollback(long long target, bool persist) {
        if (!logOn && persist) throw Fail("rollbackTo: the version log is disabled");
        size_t later = 0;
        for (auto i = log.rbegin(); i != log.rend() && i->seq > target; ++i) later++;
        if (target < 0 || target > seq || (long long)later != seq - target)
            throw Fail("rollbackTo(" + std::to_string(target) + "): the version log holds no way back from seq " + std::to_string(seq));
        if (persist) { Bytes r{char(3), 0}; r.append((char*)&target, 8); record(r); }
        for (; later > 0; --later) {
            Undo& u = log.back();
            if (u.had) data[u.key] = u.old; else data.erase(u.key);
            log.pop_back();
        }
        seq = target;
    }

    void replay() {
        auto take = [&](void* p, size_t n) { return fread(p, 1, n, file) == n; };
        auto str = [&](Bytes& b) { uint32_t n; if (!take(&n, 4)) return false; b.resize(n); return n == 0 || take(&b[0], n); };
        unsigned char h[2];
        Bytes k, v;
        long long t;
        while (take(h, 2)) {
            if (h[0] == 3) { if (!take(&t, 8)) break; rollback(t, false); continue; }
            if (!str(k) || (h[0] == 1 && !str(v))) break;  // a torn last record is dropped
            write(h[0], k, v, h[1] != 0, false);
        }
    }
};

static void mkdirs(const std::string& path) {
    for (size_t i = 1; i <= path.size(); i++)
        if (i == path.size() || path[i] == '/') mkdir(path.substr(0, i).c_str(), 0755);
}

// ---- values: a row's columns, literals and captures ----

enum { NUL, BOOL, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, CHAR, STRING, UUID, ENUM, NULLABLE, LIST, MAP, STRUCT };

struct Val { int tag = NUL; long long i = 0, j = 0; double d = 0; Bytes s; std::vector<Val> items; };
struct Type { int tag; std::vector<Type> sub; std::vector<std::string> names; };

struct Reader {
    const char* p; const char* end;
    void need(size_t n) { if ((size_t)(end - p) < n) throw Fail("payload ends early"); }
    template <class T> T get() { need(sizeof(T)); T v; memcpy(&v, p, sizeof(T)); p += sizeof(T); return v; }
    Bytes str() { uint32_t n = get<uint32_t>(); need(n); Bytes b(p, n); p += n; return b; }
};

static Val scalar(Reader& r, int tag) {
    Val v; v.tag = tag;
    switch (tag) {
        case BOOL: case BYTE: v.i = r.get<int8_t>(); break;
        case SHORT: v.i = r.get<int16_t>(); break;
        case CHAR: v.i = r.get<uint16_t>(); break;
        case INT: case ENUM: v.i = r.get<int32_t>(); break;
        case LONG: v.i = r.get<int64_t>(); break;
        case FLOAT: { int32_t b = r.get<int32_t>(); float f; memcpy(&f, &b, 4); v.d = f; v.i = std::isnan(f) ? 0x7fc00000 : b; break; }
        case DOUBLE: { int64_t b = r.get<int64_t>(); memcpy(&v.d, &b, 8); v.i = std::isnan(v.d) ? 0x7ff8000000000000LL : b; break; }
        case STRING: v.s = r.str(); break;
        case UUID: v.i = r.get<int64_t>(); v.j = r.get<int64_t>(); break;
        default: throw Fail("unknown type tag " + std::to_string(tag));
    }
    return v;
}

static Type readType(Reader& r) {
    Type t{r.get<uint8_t>()};
    if (t.tag == NULLABLE || t.tag == LIST) t.sub.push_back(readType(r));
    else if (t.tag == MAP) { t.sub.push_back(readType(r)); t.sub.push_back(readType(r)); }
    else if (t.tag == STRUCT)
        for (uint32_t n = r.get<uint32_t>(); n > 0; n--) { t.names.push_back(r.str()); t.sub.push_back(readType(r)); }
    return t;
}

// A value in BinPack bytes, laid out as type t says.
static Val decode(Reader& r, const Type& t) {
    if (t.tag == NULLABLE) return r.get<uint8_t>() ? decode(r, t.sub[0]) : Val();
    if (t.tag < LIST) return scalar(r, t.tag);
    Val v; v.tag = t.tag;
    if (t.tag == STRUCT) { for (auto& f : t.sub) v.items.push_back(decode(r, f)); return v; }
    for (uint32_t n = r.get<uint32_t>(); n > 0; n--)
        for (auto& e : t.sub) v.items.push_back(decode(r, e));
    return v;
}

// A value that carries its own tag (AstSerializer's value).
static Val dynamic(Reader& r) {
    int tag = r.get<uint8_t>();
    if (tag == NUL) return Val();
    if (tag < NULLABLE) return scalar(r, tag);
    Val v; v.tag = tag;
    for (uint32_t n = r.get<uint32_t>() * (tag == MAP ? 2 : 1); n > 0; n--) v.items.push_back(dynamic(r));
    return v;
}

static bool equal(const Val& a, const Val& b) {
    if (a.tag != b.tag) return false;
    if (a.tag == MAP) {
        if (a.items.size() != b.items.size()) return false;
        for (size_t x = 0; x < a.items.size(); x += 2) {
            bool found = false;
            for (size_t y = 0; y < b.items.size() && !found; y += 2)
                found = equal(a.items[x], b.items[y]) && equal(a.items[x + 1], b.items[y + 1]);
            if (!found) return false;
        }
        return true;
    }
    if (a.items.size() != b.items.size() || a.i != b.i || a.j != b.j || a.s != b.s) return false;
    for (size_t x = 0; x < a.items.size(); x++) if (!equal(a.items[x], b.items[x])) return false;
    return true;
}

static std::u16string utf16(const Bytes& s) {
    std::u16string out;
    for (size_t k = 0; k < s.size();) {
        unsigned char c = s[k];
        int n = c < 0x80 ? 0 : c < 0xE0 ? 1 : c < 0xF0 ? 2 : 3;
        uint32_t cp = n == 0 ? c : c & (0x3F >> n);
        for (int m = 1; m <= n && k + m < s.size(); m++) cp = (cp << 6) | (s[k + m] & 0x3F);
        k += n + 1;
        if (cp < 0x10000) out += char16_t(cp);
        else { cp -= 0x10000; out += char16_t(0xD800 + (cp >> 10)); out += char16_t(0xDC00 + (cp & 0x3FF)); }
    }
    return out;
}

// The order of Kotlin's compareTo for the same type; other pairs are not comparable.
static int compare(const Val& a, const Val& b) {
    bool comparable = a.tag != NUL && a.tag == b.tag && a.tag < NULLABLE;
    if (!comparable) throw Fail("Values are not comparable");
    if (a.tag == STRING) return utf16(a.s).compare(utf16(b.s));
    if ((a.tag == FLOAT || a.tag == DOUBLE) && a.d != b.d && !std::isnan(a.d) && !std::isnan(b.d)) return a.d < b.d ? -1 : 1;
    if (a.i != b.i) return a.i < b.i ? -1 : 1;
    return a.j < b.j ? -1 : a.j > b.j;
}

static bool like(const std::u16string& pat, const std::u16string& v, size_t vi, size_t pi) {
    while (pi < pat.size()) {
        if (pat[pi] == u'%') {
            while (pi + 1 < pat.size() && pat[pi + 1] == u'%') pi++;
            if (pi + 1 == pat.size()) return true;
            for (size_t k = vi; k <= v.size(); k++) if (like(pat, v, k, pi + 1)) return true;
            return false;
        }
        if (vi >= v.size() || (pat[pi] != u'_' && v[vi] != pat[pi])) return false;
        vi++; pi++;
    }
    return vi == v.size();
}

enum { AND, OR, EQ, NEQ, LT, LE, GT, GE, IN, NOT_IN, LIKE, CONTAINS, STARTS_WITH, MAP_GET, IS_NULL, IS_NOT_NULL, NOT };

struct Query {
    std::vector<Val> captures;
    Type schema;
    Bytes expr;

    Val boolean(bool b) const { Val v; v.tag = BOOL; v.i = b; return v; }
    static bool isTrue(const Val& v) { return v.tag == BOOL && v.i == 1; }

    Val column(const Val& row, const std::string& name) const {
        const Val* cur = &row;
        const Type* t = &schema;
        for (size_t start = 0; start <= name.size();) {
            size_t dot = name.find('.', start);
            std::string part = name.substr(start, dot == std::string::npos ? std::string::npos : dot - start);
            start = dot == std::string::npos ? name.size() + 1 : dot + 1;
            if (cur->tag == NUL) return Val();
            if (t->tag == NULLABLE) t = &t->sub[0];
            size_t k = 0;
            while (t->tag == STRUCT && k < t->names.size() && t->names[k] != part) k++;
            if (t->tag != STRUCT || k == t->names.size()) throw Fail("Property '" + part + "' not found");
            cur = &cur->items[k];
            t = &t->sub[k];
        }
        return *cur;
    }

    // A node read with live false is only skipped: AND and OR skip their rhs once the lhs decides.
    Val eval(Reader& r, const Val& row, bool live = true) const {
        switch (r.get<uint8_t>()) {
            case 0: return dynamic(r);
            case 1: {
                uint32_t k = r.get<uint32_t>();
                if (!live) return Val();
                if (k >= captures.size()) throw Fail("capture " + std::to_string(k) + " is missing");
                return captures[k];
            }
            case 2: { if (r.get<uint8_t>()) r.str(); std::string name = r.str(); return live ? column(row, name) : Val(); }
            case 3: {
                int op = r.get<uint8_t>();
                Val l = eval(r, row, live);
                bool decided = (op == AND && !isTrue(l)) || (op == OR && isTrue(l));
                Val rhs = eval(r, row, live && !decided);
                return live ? bin(op, l, rhs) : Val();
            }
            case 4: {
                int op = r.get<uint8_t>();
                Val x = eval(r, row, live);
                if (!live) return Val();
                if (op == NOT) return boolean(!isTrue(x));
                if (op == IS_NULL || op == IS_NOT_NULL) return boolean((x.tag == NUL) == (op == IS_NULL));
                throw Fail("Unsupported unary operator: " + std::to_string(op));
            }
        }
        throw Fail("unknown expression node");
    }

    Val bin(int op, const Val& l, const Val& r) const {
        switch (op) {
            case AND: return boolean(isTrue(l) && isTrue(r));
            case OR: return boolean(isTrue(l) || isTrue(r));
            case EQ: return boolean(equal(l, r));
            case NEQ: return boolean(!equal(l, r));
            case LT: return boolean(compare(l, r) < 0);
            case LE: return boolean(compare(l, r) <= 0);
            case GT: return boolean(compare(l, r) > 0);
            case GE: return boolean(compare(l, r) >= 0);
            case IN: case NOT_IN: {
                if (r.tag != LIST) return boolean(op == NOT_IN);
                bool any = false;
                for (auto& e : r.items) any = any || equal(e, l);
                return boolean(any == (op == IN));
            }
            case LIKE: return boolean(l.tag == STRING && r.tag == STRING && like(utf16(r.s), utf16(l.s), 0, 0));
            case CONTAINS: return boolean(l.tag == STRING && r.tag == STRING && l.s.find(r.s) != Bytes::npos);
            case STARTS_WITH: return boolean(l.tag == STRING && r.tag == STRING && l.s.compare(0, r.s.size(), r.s) == 0 && l.s.size() >= r.s.size());
            case MAP_GET:
                if (l.tag == MAP)
                    for (size_t k = 0; k < l.items.size(); k += 2) if (equal(l.items[k], r)) return l.items[k + 1];
                return Val();
            case IS_NULL: return boolean(l.tag == NUL);
            case IS_NOT_NULL: return boolean(l.tag != NUL);
            case NOT: return boolean(!isTrue(l));
        }
        throw Fail("unknown operator " + std::to_string(op));
    }

    bool matches(const Bytes& value) const {
        Reader v{value.data(), value.data() + value.size()};
        Val row = decode(v, schema);
        Reader e{expr.data(), expr.data() + expr.size()};
        return isTrue(eval(e, row));
    }
};

// ---- JNI ----

struct Cursor { std::vector<std::pair<Bytes, Bytes>> rows; size_t next = 0; };

template <class F, class R>
static R guard(JNIEnv* env, R fallback, F f) {
    try {
        return f();
    } catch (const std::exception& e) {
        env->ThrowNew(env->FindClass("java/lang/IllegalStateException"), e.what());
    }
    return fallback;
}

static Bytes arg(JNIEnv* env, jobject buf) {
    jlong n = env->GetDirectBufferCapacity(buf);
    const char* p = (const char*)env->GetDirectBufferAddress(buf);
    if (n < 0 || (!p && n > 0)) throw Fail("expected a direct ByteBuffer");
    return Bytes(p ? p : "", n);
}

static jobject javaBuffer(JNIEnv* env, const Bytes& b) {
    jbyteArray a = env->NewByteArray(b.size());
    env->SetByteArrayRegion(a, 0, b.size(), (const jbyte*)b.data());
    jclass bb = env->FindClass("java/nio/ByteBuffer");
    return env->CallStaticObjectMethod(bb, env->GetStaticMethodID(bb, "wrap", "([B)Ljava/nio/ByteBuffer;"), a);
}

static Engine* eng(jlong h) { return reinterpret_cast<Engine*>(h); }

// Calls f on each entry in [start, end), an empty bound being open, under the engine's lock.
template <class F>
static void forRange(Engine* e, const Bytes& start, const Bytes& end, F f) {
    std::lock_guard<std::mutex> lock(e->mu);
    auto it = start.empty() ? e->data.begin() : e->data.lower_bound(start);
    for (; it != e->data.end() && (end.empty() || it->first < end); ++it) f(*it);
}

static Cursor* openScan(Engine* e, const Bytes& start, const Bytes& end, const Query* q) {
    auto c = new Cursor();
    try {
        forRange(e, start, end, [&](const std::pair<const Bytes, Bytes>& row) { if (!q || q->matches(row.second)) c->rows.push_back(row); });
    } catch (...) { delete c; throw; }
    return c;
}

#define ENGINE_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_dev_galdenex_akkaradb_engine_AkkEngine_##name

ENGINE_FN(jlong, nativeOpen)(JNIEnv* env, jclass, jstring path, jint mode, jlong, jint versionLog, jint, jint, jlong, jint, jlong, jlong) {
    return guard(env, (jlong)0, [&] {
        const char* chars = env->GetStringUTFChars(path, nullptr);
        std::string dir(chars);
        env->ReleaseStringUTFChars(path, chars);
        auto e = new Engine();
        e->logOn = versionLog != 0;
        if (mode != 1) {  // every mode but ULTRA_FAST keeps its data in dataDir
            mkdirs(dir);
            e->file = fopen((dir + "/akkara.log").c_str(), "a+b");
            if (!e->file) { delete e; throw Fail("cannot open " + dir + "/akkara.log"); }
            rewind(e->file);
            try { e->replay(); } catch (...) { fclose(e->file); delete e; throw; }
            fseek(e->file, 0, SEEK_END);
        }
        return (jlong)e;
    });
}

ENGINE_FN(void, nativePut)(JNIEnv* env, jobject, jlong h, jobject k, jobject v) {
    guard(env, 0, [&] { std::lock_guard<std::mutex> l(eng(h)->mu); eng(h)->write(1, arg(env, k), arg(env, v), eng(h)->logOn, true); return 0; });
}

ENGINE_FN(jobject, nativeGet)(JNIEnv* env, jobject, jlong h, jobject k) {
    return guard(env, (jobject) nullptr, [&]() -> jobject {
        std::lock_guard<std::mutex> l(eng(h)->mu);
        auto it = eng(h)->data.find(arg(env, k));
        return it == eng(h)->data.end() ? nullptr : javaBuffer(env, it->second);
    });
}

ENGINE_FN(void, nativeRemove)(JNIEnv* env, jobject, jlong h, jobject k) {
    guard(env, 0, [&] { std::lock_guard<std::mutex> l(eng(h)->mu); eng(h)->write(2, arg(env, k), Bytes(), eng(h)->logOn, true); return 0; });
}

ENGINE_FN(jboolean, nativeExists)(JNIEnv* env, jobject, jlong h, jobject k) {
    return guard(env, (jboolean) false, [&] { std::lock_guard<std::mutex> l(eng(h)->mu); return (jboolean)(eng(h)->data.count(arg(env, k)) > 0); });
}

ENGINE_FN(jlong, nativeCount)(JNIEnv* env, jobject, jlong h, jobject s, jobject e) {
    return guard(env, (jlong)0, [&] { jlong n = 0; forRange(eng(h), arg(env, s), arg(env, e), [&](const std::pair<const Bytes, Bytes>&) { n++; }); return n; });
}

ENGINE_FN(jlong, nativeOpenScan)(JNIEnv* env, jobject, jlong h, jobject s, jobject e) {
    return guard(env, (jlong)0, [&] { return (jlong)openScan(eng(h), arg(env, s), arg(env, e), nullptr); });
}

ENGINE_FN(jlong, nativeOpenQueryScan)(JNIEnv* env, jobject, jlong h, jobject s, jobject e, jobject query, jobject schema) {
    return guard(env, (jlong)0, [&] {
        Query q;
        Bytes qb = arg(env, query), sb = arg(env, schema);
        Reader r{qb.data(), qb.data() + qb.size()};
        for (uint32_t n = r.get<uint32_t>(); n > 0; n--) q.captures.push_back(dynamic(r));
        q.expr.assign(r.p, r.end);
        Reader sr{sb.data(), sb.data() + sb.size()};
        q.schema = readType(sr);
        return (jlong)openScan(eng(h), arg(env, s), arg(env, e), &q);
    });
}

ENGINE_FN(void, nativeRollbackTo)(JNIEnv* env, jobject, jlong h, jlong target) {
    guard(env, 0, [&] { std::lock_guard<std::mutex> l(eng(h)->mu); eng(h)->rollback(target, true); return 0; });
}

ENGINE_FN(void, nativeClose)(JNIEnv*, jobject, jlong h) {
    if (eng(h)->file) fclose(eng(h)->file);
    delete eng(h);
}

extern "C" JNIEXPORT jobject JNICALL Java_dev_galdenex_akkaradb_engine_NativeScanCursor_nativeNext(JNIEnv* env, jobject, jlong h) {
    auto c = reinterpret_cast<Cursor*>(h);
    if (c->next >= c->rows.size()) return nullptr;
    auto& row = c->rows[c->next++];
    jclass bl = env->FindClass("dev/galdenex/akkaradb/core/buffer/ByteBufferL");
    jmethodID wrap = env->GetStaticMethodID(bl, "wrap", "(Ljava/nio/ByteBuffer;)Ldev/galdenex/akkaradb/core/buffer/ByteBufferL;");
    jobject k = env->CallStaticObjectMethod(bl, wrap, javaBuffer(env, row.first));
    jobject v = env->CallStaticObjectMethod(bl, wrap, javaBuffer(env, row.second));
    jclass rv = env->FindClass("dev/galdenex/akkaradb/engine/RowView");
    jmethodID init = env->GetMethodID(rv, "<init>", "(Ldev/galdenex/akkaradb/core/buffer/ByteBufferL;Ldev/galdenex/akkaradb/core/buffer/ByteBufferL;)V");
    jobject out = env->NewObject(rv, init, k, v);
    env->DeleteLocalRef(k);
    env->DeleteLocalRef(v);
    return out;
}

extern "C" JNIEXPORT void JNICALL Java_dev_galdenex_akkaradb_engine_NativeScanCursor_nativeClose(JNIEnv*, jobject, jlong h) {
    delete reinterpret_cast<Cursor*>(h);
}
