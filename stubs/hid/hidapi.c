/*
 * STAND-IN for hidapi's libhidapi.so: simulated keyboard boards, not a HID driver.
 *
 * hid4java loads "hidapi" through JNA, and JNA looks in jna.library.path first, so this library
 * lets hid4java, HidLink and KeyboardLink run unchanged against boards that exist only as files:
 *
 *   boards list  $KEYBOARD_STUB_BOARDS, else boards.txt beside this library; one board a line:
 *                serial  led-count  cable|dongle  product name
 *   state        $KEYBOARD_STUB_STATE (default /tmp/keyboard-stub)/<serial>.state, key=value lines,
 *                rewritten after every change: what the program sent can be read there, and the
 *                firmware stand-in's dfu-util flashes a board in recovery by editing it.
 *   commands     lines appended to <state dir>/<serial>.cmd act on the board as a person would:
 *                press <action id> | node <n> | raise <slot> | drop <slot> | battery <percent> |
 *                power <flags: 1 powered, 2 charging>; the state keeps how far the file was carried out
 *
 * Only the functions hid4java calls are written. Build: gcc -shared -fPIC -o libhidapi.so hidapi.c
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#include <wchar.h>

#define REPORT 32
#define MAX_BOARDS 16
#define MAX_QUEUE 64
#define MAX_STOPS 8
#define MAX_SCRIPTS 32

struct hid_device_info {
    char *path;
    unsigned short vendor_id;
    unsigned short product_id;
    wchar_t *serial_number;
    unsigned short release_number;
    wchar_t *manufacturer_string;
    wchar_t *product_string;
    unsigned short usage_page;
    unsigned short usage;
    int interface_number;
    struct hid_device_info *next;
};

/* One line of the boards list. */
struct board {
    char serial[32];
    int leds;
    int dongle;
    char product[64];
};

/* What a board keeps, as its state file holds it. */
struct state {
    char firmware[REPORT];
    int recovery, node, brightness, battery, power;
    unsigned raised, driven;
    int lock[3], unplugged[4];
    int stops, stop[MAX_STOPS][4];
    int script[MAX_SCRIPTS];
    unsigned long commands_file;
    long commands_done;
};

/* An open handle: its board and the reports waiting to be read. */
typedef struct hid_device_ {
    char serial[32];
    unsigned char queue[MAX_QUEUE][REPORT];
    int head, count;
    struct hid_device_ *next;
} hid_device;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static hid_device *handles;

static const char *state_dir(void) {
    const char *dir = getenv("KEYBOARD_STUB_STATE");
    return dir && *dir ? dir : "/tmp/keyboard-stub";
}

static int read_boards(struct board *out) {
    char path[4096];
    const char *named = getenv("KEYBOARD_STUB_BOARDS");
    if (named && *named) {
        snprintf(path, sizeof path, "%s", named);
    } else {
        /* boards.txt beside this library */
        Dl_info info;
        dladdr((void *) read_boards, &info);
        snprintf(path, sizeof path, "%s", info.dli_fname);
        char *slash = strrchr(path, '/');
        snprintf(slash ? slash + 1 : path, sizeof path - (slash ? slash + 1 - path : 0), "boards.txt");
    }
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    int n = 0;
    char line[256], link[16];
    while (n < MAX_BOARDS && fgets(line, sizeof line, f)) {
        struct board *b = &out[n];
        int used = 0;
        if (line[0] == '#' || sscanf(line, "%31s %d %15s %n", b->serial, &b->leds, link, &used) < 3) continue;
        b->dongle = strcmp(link, "dongle") == 0;
        snprintf(b->product, sizeof b->product, "%s", line + used);
        b->product[strcspn(b->product, "\r\n")] = 0;
        n++;
    }
    fclose(f);
    return n;
}

static void state_path(char *out, size_t size, const char *serial, const char *ext) {
    snprintf(out, size, "%s/%s.%s", state_dir(), serial, ext);
}

static void load(const char *serial, struct state *s) {
    memset(s, 0, sizeof *s);
    snprintf(s->firmware, sizeof s->firmware, "v1.0 2026-01-01-12:00:00");
    s->brightness = 255;
    s->battery = 80;
    s->power = 1;
    for (int i = 0; i < MAX_SCRIPTS; i++) s->script[i] = -1;
    char path[4096], line[512];
    state_path(path, sizeof path, serial, "state");
    FILE *f = fopen(path, "r");
    if (!f) return;
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        char *value = strchr(line, '=');
        if (!value) continue;
        *value++ = 0;
        int id;
        if (!strcmp(line, "firmware")) snprintf(s->firmware, sizeof s->firmware, "%s", value);
        else if (!strcmp(line, "recovery")) s->recovery = atoi(value);
        else if (!strcmp(line, "node")) s->node = atoi(value);
        else if (!strcmp(line, "brightness")) s->brightness = atoi(value);
        else if (!strcmp(line, "battery")) s->battery = atoi(value);
        else if (!strcmp(line, "power")) s->power = atoi(value);
        else if (!strcmp(line, "raised")) s->raised = strtoul(value, NULL, 0);
        else if (!strcmp(line, "driven")) s->driven = strtoul(value, NULL, 0);
        else if (!strcmp(line, "commands")) sscanf(value, "%lu:%ld", &s->commands_file, &s->commands_done);
        else if (!strcmp(line, "lock")) sscanf(value, "%d,%d,%d", &s->lock[0], &s->lock[1], &s->lock[2]);
        else if (!strcmp(line, "unplugged"))
            sscanf(value, "%d,%d,%d,%d", &s->unplugged[0], &s->unplugged[1], &s->unplugged[2], &s->unplugged[3]);
        else if (!strcmp(line, "stops")) {
            int used = 0, *t;
            s->stops = 0;
            while (s->stops < MAX_STOPS) {
                t = s->stop[s->stops];
                if (sscanf(value, " %d:%d,%d,%d%n", &t[0], &t[1], &t[2], &t[3], &used) < 4) break;
                value += used;
                s->stops++;
            }
        } else if (sscanf(line, "script.%d", &id) == 1 && id >= 0 && id < MAX_SCRIPTS) s->script[id] = atoi(value);
    }
    fclose(f);
}

static void save(const char *serial, const struct state *s) {
    char path[4096], pending[4200];
    mkdir(state_dir(), 0755);
    state_path(path, sizeof path, serial, "state");
    snprintf(pending, sizeof pending, "%s.writing", path);
    FILE *f = fopen(pending, "w");
    if (!f) return;
    fprintf(f, "firmware=%s\nrecovery=%d\nnode=%d\nbrightness=%d\nbattery=%d\npower=%d\n",
            s->firmware, s->recovery, s->node, s->brightness, s->battery, s->power);
    fprintf(f, "raised=0x%x\ndriven=0x%x\nlock=%d,%d,%d\nunplugged=%d,%d,%d,%d\nstops=",
            s->raised, s->driven, s->lock[0], s->lock[1], s->lock[2],
            s->unplugged[0], s->unplugged[1], s->unplugged[2], s->unplugged[3]);
    for (int i = 0; i < s->stops; i++)
        fprintf(f, "%s%d:%d,%d,%d", i ? " " : "", s->stop[i][0], s->stop[i][1], s->stop[i][2], s->stop[i][3]);
    fprintf(f, "\n");
    for (int i = 0; i < MAX_SCRIPTS; i++)
        if (s->script[i] >= 0) fprintf(f, "script.%d=%d\n", i, s->script[i]);
    fprintf(f, "commands=%lu:%ld\n", s->commands_file, s->commands_done);
    fclose(f);
    rename(pending, path);
}

/* The board behind a serial, when it is listed and on the bus (not in recovery). */
static int present(const char *serial, struct board *found) {
    struct board boards[MAX_BOARDS];
    int n = read_boards(boards);
    for (int i = 0; i < n; i++) {
        if (strcmp(boards[i].serial, serial)) continue;
        struct state s;
        load(serial, &s);
        if (s.recovery) return 0;
        if (found) *found = boards[i];
        return 1;
    }
    return 0;
}

static void make_path(char *out, size_t size, const struct board *b) {
    snprintf(out, size, "stub#3434:%04x#%s#0", b->dongle ? 0xd030 : 0x0b10, b->serial);
}

static void enqueue(hid_device *dev, const unsigned char *report) {
    if (dev->count == MAX_QUEUE) return;
    memcpy(dev->queue[(dev->head + dev->count) % MAX_QUEUE], report, REPORT);
    dev->count++;
}

/* A report the board sends by itself goes to every handle open on it. */
static void broadcast(const char *serial, const unsigned char *report) {
    for (hid_device *h = handles; h; h = h->next)
        if (!strcmp(h->serial, serial)) enqueue(h, report);
}

/*
 * Carries out what a person asked of the board in its command file: the whole lines appended since
 * the last look. The file is never moved or emptied here, so no line a writer appends is lost; it is
 * read from the top again when it was emptied or replaced. A line waits while the reading handle's
 * queue is full, so that no report it makes is dropped.
 */
static void person(hid_device *dev) {
    const char *serial = dev->serial;
    char path[4096], *line = NULL;
    size_t cap = 0;
    ssize_t length;
    struct stat file;
    state_path(path, sizeof path, serial, "cmd");
    FILE *f = fopen(path, "r");
    if (!f) return;
    struct state s;
    load(serial, &s);
    fstat(fileno(f), &file);
    if (file.st_ino != s.commands_file || file.st_size < s.commands_done)
        s.commands_file = file.st_ino, s.commands_done = 0;
    if (file.st_size == s.commands_done || fseek(f, s.commands_done, SEEK_SET) != 0) {
        fclose(f);
        return;
    }
    while (dev->count < MAX_QUEUE && (length = getline(&line, &cap, f)) > 0 && line[length - 1] == '\n') {
        char word[16];
        int value;
        unsigned char report[REPORT] = {0};
        s.commands_done += length;
        if (sscanf(line, "%15s %d", word, &value) < 2) continue;
        if (!strcmp(word, "press")) {
            report[0] = 0xB0, report[1] = value, report[2] = 1;
            broadcast(serial, report);
            continue;
        }
        if (!strcmp(word, "node")) s.node = value;
        else if (!strcmp(word, "raise")) s.raised |= 1u << value;
        else if (!strcmp(word, "drop")) s.raised &= ~(1u << value);
        else if (!strcmp(word, "battery")) s.battery = value;
        else if (!strcmp(word, "power")) s.power = value;
        else continue;
        if (strcmp(word, "battery") && strcmp(word, "power")) {
            report[0] = 0xA3, report[2] = s.node;
            broadcast(serial, report);
        }
    }
    free(line);
    fclose(f);
    save(serial, &s);
}

/* Answers one request from the program, or takes the setting it sends. */
static void request(hid_device *dev, const unsigned char *in) {
    struct board b;
    struct state s;
    unsigned char out[REPORT] = {0};
    if (!present(dev->serial, &b)) return;
    load(dev->serial, &s);
    int changed = 1;
    out[0] = in[0];
    if (in[0] == 0xA1) {                                    /* firmware version text */
        memcpy(out + 1, s.firmware, strnlen(s.firmware, REPORT - 2));
        changed = 0;
    } else if (in[0] == 0xA8 && in[1] == 0x05) {            /* LED count */
        out[1] = 0x05, out[3] = b.leds;
        changed = 0;
    } else if (in[0] == 0xA3) {                             /* the node, asked */
        out[2] = s.node;
        changed = 0;
    } else if (in[0] == 0x08 && in[1] == 0x00) {            /* values, asked */
        unsigned layers = s.raised | s.driven;
        memcpy(out + 1, in + 1, 3);
        changed = 0;
        switch (in[2]) {
            case 0x02: out[3] = s.battery; break;
            case 0x03: out[3] = s.power; break;
            case 0x06: out[4] = in[3] < MAX_SCRIPTS && s.script[in[3]] >= 0 ? s.script[in[3]] : 0xFF; break;
            case 0x07: for (int i = 0; i < 4; i++) out[3 + i] = layers >> (8 * i); break;
            default: out[0] = 0xFF;
        }
    } else if (in[0] == 0x07 && in[1] == 0x03 && in[2] == 0x01) {   /* brightness: taken, not answered */
        s.brightness = in[3];
        save(dev->serial, &s);
        return;
    } else if (in[0] == 0x07 && in[1] == 0x00) {            /* settings: taken, not answered */
        switch (in[2]) {
            case 0x01: s.node = in[3]; break;
            case 0x05:
                s.stops = in[3] < MAX_STOPS ? in[3] : MAX_STOPS;
                for (int i = 0; i < s.stops * 4 && 4 + i < REPORT; i++) s.stop[i / 4][i % 4] = in[4 + i];
                break;
            case 0x06: if (in[3] < MAX_SCRIPTS) s.script[in[3]] = in[4]; break;
            case 0x08: s.driven = in[3] | in[4] << 8 | in[5] << 16 | (unsigned) in[6] << 24; break;
            case 0x09: for (int i = 0; i < 3; i++) s.lock[i] = in[3 + i]; break;
            case 0x0A: for (int i = 0; i < 4; i++) s.unplugged[i] = in[3 + i]; break;
            default: changed = 0;
        }
        if (changed) save(dev->serial, &s);
        return;
    } else if (in[0] == 0xAB && in[1] == 0x03) {            /* jump to the bootloader */
        static const char word[] = "JumpToBootloader";
        int sum = 0x03;
        for (int i = 0; i < 16; i++) sum += (unsigned char) word[i];
        if (memcmp(in + 2, word, 16) == 0 && in[30] == (sum & 0xFF) && in[31] == (sum >> 8)) {
            s.recovery = 1;
            save(dev->serial, &s);
        }
        return;
    } else {
        out[0] = 0xFF;
        changed = 0;
    }
    if (changed) save(dev->serial, &s);
    enqueue(dev, out);
}

void hid_init(void) {}

void hid_exit(void) {}

const char *hid_version_str(void) {
    return "0.14.0-keyboard-stub";
}

struct hid_device_info *hid_enumerate(unsigned short vendor, unsigned short product) {
    struct board boards[MAX_BOARDS];
    struct hid_device_info *first = NULL, **tail = &first;
    pthread_mutex_lock(&lock);
    /* A person's commands can be appended as soon as the boards are presented. */
    mkdir(state_dir(), 0755);
    int n = read_boards(boards);
    for (int i = 0; i < n; i++) {
        unsigned short pid = boards[i].dongle ? 0xd030 : 0x0b10;
        if ((vendor && vendor != 0x3434) || (product && product != pid) || !present(boards[i].serial, NULL))
            continue;
        struct hid_device_info *d = calloc(1, sizeof *d);
        char path[128];
        make_path(path, sizeof path, &boards[i]);
        d->path = strdup(path);
        d->vendor_id = 0x3434;
        d->product_id = pid;
        d->serial_number = calloc(32, sizeof(wchar_t));
        swprintf(d->serial_number, 32, L"%s", boards[i].serial);
        d->manufacturer_string = wcsdup(L"Keyboard stand-in");
        d->product_string = calloc(64, sizeof(wchar_t));
        swprintf(d->product_string, 64, L"%s", boards[i].product);
        d->release_number = 0x0100;
        d->usage_page = 0xff60;
        d->usage = 0x61;
        d->interface_number = 1;
        *tail = d;
        tail = &d->next;
    }
    pthread_mutex_unlock(&lock);
    return first;
}

void hid_free_enumeration(struct hid_device_info *d) {
    while (d) {
        struct hid_device_info *next = d->next;
        free(d->path);
        free(d->serial_number);
        free(d->manufacturer_string);
        free(d->product_string);
        free(d);
        d = next;
    }
}

hid_device *hid_open_path(const char *path) {
    struct board boards[MAX_BOARDS];
    hid_device *dev = NULL;
    pthread_mutex_lock(&lock);
    int n = read_boards(boards);
    for (int i = 0; i < n && !dev; i++) {
        char own[128];
        make_path(own, sizeof own, &boards[i]);
        if (strcmp(own, path) || !present(boards[i].serial, NULL)) continue;
        dev = calloc(1, sizeof *dev);
        snprintf(dev->serial, sizeof dev->serial, "%s", boards[i].serial);
        dev->next = handles;
        handles = dev;
    }
    pthread_mutex_unlock(&lock);
    return dev;
}

hid_device *hid_open(unsigned short vendor, unsigned short product, const wchar_t *serial) {
    struct hid_device_info *all = hid_enumerate(vendor, product), *d;
    hid_device *dev = NULL;
    for (d = all; d && !dev; d = d->next)
        if (!serial || !wcscmp(serial, d->serial_number)) dev = hid_open_path(d->path);
    hid_free_enumeration(all);
    return dev;
}

void hid_close(hid_device *dev) {
    pthread_mutex_lock(&lock);
    for (hid_device **h = &handles; *h; h = &(*h)->next) {
        if (*h == dev) {
            *h = dev->next;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    free(dev);
}

int hid_write(hid_device *dev, const unsigned char *data, size_t length) {
    unsigned char in[REPORT] = {0};
    /* data[0] is the report id; the report follows it */
    memcpy(in, data + 1, length - 1 < REPORT ? length - 1 : REPORT);
    pthread_mutex_lock(&lock);
    int gone = !present(dev->serial, NULL);
    if (!gone) request(dev, in);
    pthread_mutex_unlock(&lock);
    return gone ? -1 : (int) length;
}

int hid_read_timeout(hid_device *dev, unsigned char *data, size_t length, int millis) {
    struct timespec step = {0, 10 * 1000000L};
    for (int waited = 0;; waited += 10) {
        pthread_mutex_lock(&lock);
        if (!present(dev->serial, NULL)) {
            pthread_mutex_unlock(&lock);
            return -1;
        }
        person(dev);
        if (dev->count > 0) {
            size_t n = length < REPORT ? length : REPORT;
            memcpy(data, dev->queue[dev->head], n);
            dev->head = (dev->head + 1) % MAX_QUEUE;
            dev->count--;
            pthread_mutex_unlock(&lock);
            return (int) n;
        }
        pthread_mutex_unlock(&lock);
        if (millis >= 0 && waited >= millis) return 0;
        nanosleep(&step, NULL);
    }
}

int hid_read(hid_device *dev, unsigned char *data, size_t length) {
    return hid_read_timeout(dev, data, length, -1);
}

int hid_set_nonblocking(hid_device *dev, int nonblock) {
    (void) dev, (void) nonblock;
    return 0;
}

static int board_string(hid_device *dev, wchar_t *out, size_t max, int which) {
    struct board b;
    pthread_mutex_lock(&lock);
    int found = present(dev->serial, &b);
    pthread_mutex_unlock(&lock);
    if (!found) return -1;
    swprintf(out, max, L"%s", which == 0 ? "Keyboard stand-in" : which == 1 ? b.product : b.serial);
    return 0;
}

int hid_get_manufacturer_string(hid_device *dev, wchar_t *out, size_t max) {
    return board_string(dev, out, max, 0);
}

int hid_get_product_string(hid_device *dev, wchar_t *out, size_t max) {
    return board_string(dev, out, max, 1);
}

int hid_get_serial_number_string(hid_device *dev, wchar_t *out, size_t max) {
    return board_string(dev, out, max, 2);
}

int hid_get_indexed_string(hid_device *dev, int index, wchar_t *out, size_t max) {
    (void) dev, (void) index, (void) out, (void) max;
    return -1;
}

int hid_get_feature_report(hid_device *dev, unsigned char *data, size_t length) {
    (void) dev, (void) data, (void) length;
    return -1;
}

int hid_send_feature_report(hid_device *dev, const unsigned char *data, size_t length) {
    (void) dev, (void) data, (void) length;
    return -1;
}

int hid_get_report_descriptor(hid_device *dev, unsigned char *buf, size_t size) {
    (void) dev, (void) buf, (void) size;
    return -1;
}

const wchar_t *hid_error(hid_device *dev) {
    (void) dev;
    return NULL;
}
