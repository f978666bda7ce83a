/* Stand-in for the pedal: a hidapi library (libhidapi.so) that hid4java loads through JNA
 * (-Djna.library.path), so the project's own code runs unchanged down to the wire.
 *
 * The pedals are listed in the file named by SYROVO_PEDALS, one a line, "PID release serial
 * product" in hex and text (e.g. "2400 0203 SIM1 AO Ultra"), read again at every enumeration:
 * adding or removing a line plugs or unplugs a pedal. Without the variable there is one pedal,
 * 2400 0203 SIM1. A pedal's state is kept by serial across unplugging.
 *
 * In: 65-byte reports (report id 0, then 64 bytes), raw for release 0x100, else framed (flags,
 * index, 62 payload bytes). Out: the RIFF reply, unframed, 64 bytes a read. One line on stderr
 * for each message handled. A firmware larger than the flash is refused with a nack. */
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <wchar.h>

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

#define VENDOR_ID 0x2fa6
#define HARDWARE 2
#define SLOTS 16
#define SLOT_NAME 32
#define SYSCONF_LEN 512
#define COMP_LEN 336
#define REBOOT_SECONDS 2.0
#define FLASH (256 * 1024)

struct slot { unsigned char *data; uint32_t len, gain, conf; };

struct pedal {
    char serial[64], product[128];
    int pid, release, listed, reboot_pending;
    double gone_at, back_at; /* rebooting between the two */
    struct slot slots[SLOTS];
    unsigned char sysconf[SYSCONF_LEN], comp[COMP_LEN];
    int have_comp;
    uint32_t switches, in_gain, pot0, pot1;
    unsigned char *firmware;
    size_t firmware_len;
    struct pedal *next;
};

typedef struct hid_device_ {
    struct pedal *pedal;
    unsigned char in[1 << 16], out[1 << 16];
    size_t in_len, out_len, out_pos;
} hid_device;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct pedal *pedals;

static double now(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static struct pedal *find(const char *serial)
{
    struct pedal *p;
    for (p = pedals; p; p = p->next)
        if (!strcmp(p->serial, serial))
            return p;
    return NULL;
}

static int present(struct pedal *p) { return p->listed && (now() < p->gone_at || now() >= p->back_at); }

static void list_pedal(int pid, int release, const char *serial, const char *product)
{
    struct pedal *p = find(serial);
    if (!p) {
        p = calloc(1, sizeof *p);
        snprintf(p->serial, sizeof p->serial, "%s", serial);
        p->release = release;
        p->next = pedals;
        pedals = p;
    }
    p->pid = pid;
    snprintf(p->product, sizeof p->product, "%s", product);
    p->listed = 1;
}

static void read_pedals(void)
{
    const char *name = getenv("SYROVO_PEDALS");
    char line[256], serial[64], product[128];
    int pid, release, n;
    FILE *f;
    struct pedal *p;
    for (p = pedals; p; p = p->next)
        p->listed = 0;
    if (!name) {
        list_pedal(0x2400, 0x0203, "SIM1", "AO Ultra");
        return;
    }
    if (!(f = fopen(name, "r")))
        return;
    while (fgets(line, sizeof line, f)) {
        product[0] = 0;
        if (sscanf(line, "%x %x %63s %n", &pid, &release, serial, &n) < 3)
            continue;
        snprintf(product, sizeof product, "%s", line + n);
        product[strcspn(product, "\r\n")] = 0;
        list_pedal(pid, release, serial, product);
    }
    fclose(f);
}

static wchar_t *wide(const char *s)
{
    size_t i, n = strlen(s);
    wchar_t *w = calloc(n + 1, sizeof *w);
    for (i = 0; i < n; i++)
        w[i] = (unsigned char)s[i];
    return w;
}

static uint32_t u32(const unsigned char *b) { return b[0] | b[1] << 8 | b[2] << 16 | (uint32_t)b[3] << 24; }
static uint32_t u16(const unsigned char *b) { return b[0] | b[1] << 8; }
static void put32(unsigned char *b, uint32_t v) { b[0] = v; b[1] = v >> 8; b[2] = v >> 16; b[3] = v >> 24; }

/* queue a reply: an ack chunk and, when data is given, a data chunk */
static void reply(hid_device *d, const char *id, uint32_t param, const unsigned char *data, size_t len, int with_data)
{
    unsigned char *o = d->out + d->out_len;
    size_t size = 4 + 16 + (with_data ? 8 + len : 0), total = 8 + size;
    memcpy(o, "RIFF", 4); put32(o + 4, size); memcpy(o + 8, "DARK", 4);
    memcpy(o + 12, "ackq", 4); put32(o + 16, 8); memcpy(o + 20, id, 4); put32(o + 24, param);
    if (with_data) {
        memcpy(o + 28, "data", 4); put32(o + 32, len);
        memcpy(o + 36, data, len);
    }
    total = (total + 63) / 64 * 64;
    memset(o + 8 + size, 0, total - 8 - size);
    d->out_len += total;
}

/* one whole RIFF message: its chunks, then what they ask for */
static void handle(hid_device *d, const unsigned char *m, size_t len)
{
    struct pedal *p = d->pedal;
    const unsigned char *prot = NULL, *rdbk = NULL, *data = NULL, *comp = NULL;
    size_t pos = 12, data_len = 0;
    while (pos + 8 <= len) {
        uint32_t size = u32(m + pos + 4);
        const unsigned char *c = m + pos + 8;
        if (pos + 8 + size > len)
            break;
        if (!memcmp(m + pos, "prot", 4)) prot = c;
        else if (!memcmp(m + pos, "rdbk", 4)) rdbk = c;
        else if (!memcmp(m + pos, "comp", 4)) comp = c;
        else if (!memcmp(m + pos, "data", 4)) { data = c; data_len = size; }
        pos += 8 + size;
    }
    if (prot) {
        const unsigned char *id = prot + 4;
        uint32_t p1 = u16(prot + 8), p2 = u16(prot + 10), p3 = u16(prot + 12), p4 = u16(prot + 14);
        fprintf(stderr, "pedal %s: prot '%.4s' %u %u %u %u, data %zu\n", p->serial, id, p1, p2, p3, p4, data_len);
        if (!memcmp(id, "imp ", 4) && data && p4 < SLOTS) {
            struct slot *s = &p->slots[p4];
            free(s->data);
            s->data = malloc(data_len + 1);
            memcpy(s->data, data, data_len);
            s->len = data_len;
            s->gain = p1 | p2 << 16;
            s->conf = p3;
        } else if (!memcmp(id, "sscf", 4) && data) {
            memcpy(p->sysconf, data, data_len < SYSCONF_LEN ? data_len : SYSCONF_LEN);
        } else if (!memcmp(id, "swst", 4)) {
            p->switches = (p1 & 0xff) | (p2 & 0xff) << 8 | (p3 & 0xff) << 16;
        } else if (!memcmp(id, "cing", 4)) {
            p->in_gain = p1;
        } else if (!memcmp(id, "dpot", 4)) {
            p->pot0 = p1;
            p->pot1 = p2;
        } else if (!memcmp(id, "comp", 4) && comp) {
            memcpy(p->comp, comp, COMP_LEN);
            p->have_comp = 1;
        } else if (!memcmp(id, "firm", 4) && data && (p1 | p2 << 16) > FLASH) {
            reply(d, "nack", 0, NULL, 0, 0);
        } else if (!memcmp(id, "firm", 4) && data) {
            p->firmware = realloc(p->firmware, p->firmware_len + data_len);
            memcpy(p->firmware + p->firmware_len, data, data_len);
            p->firmware_len += data_len;
            reply(d, "firm", p3, NULL, 0, 0);
            if (p3 == 0) {
                fprintf(stderr, "pedal %s: %zu firmware bytes of %u, rebooting\n", p->serial,
                        p->firmware_len, p1 | p2 << 16);
                p->firmware_len = 0;
                p->reboot_pending = 1; /* once its ack is read */
            }
        }
    }
    if (rdbk) {
        const unsigned char *id = rdbk;
        uint32_t n = u32(rdbk + 4);
        struct slot *s = n < SLOTS ? &p->slots[n] : NULL;
        fprintf(stderr, "pedal %s: rdbk '%.4s' %u\n", p->serial, id, n);
        if (!memcmp(id, "hell", 4)) {
            reply(d, "hell", HARDWARE, NULL, 0, 0);
        } else if (!memcmp(id, "istr", 4) && s) {
            unsigned char name[SLOT_NAME];
            memset(name, ' ', SLOT_NAME);
            memcpy(name, s->data, s->len < SLOT_NAME ? s->len : SLOT_NAME);
            reply(d, "istr", n, name, SLOT_NAME, 1);
        } else if (!memcmp(id, "imp ", 4) && s) {
            if (s->conf == 1)
                reply(d, "ackq", 1, NULL, 0, 0);
            else
                reply(d, "imp ", s->gain, s->data + SLOT_NAME,
                      s->len > SLOT_NAME ? s->len - SLOT_NAME : 0, 1);
        } else if (!memcmp(id, "sscf", 4)) {
            reply(d, "sscf", 0, p->sysconf, SYSCONF_LEN, 1);
        } else if (!memcmp(id, "swst", 4)) {
            reply(d, "swst", p->switches, NULL, 0, 0);
        } else if (!memcmp(id, "comp", 4)) {
            if (p->have_comp)
                reply(d, "comp", 0, p->comp, COMP_LEN, 1);
            else
                reply(d, "ackq", 2, NULL, 0, 0);
        } else {
            reply(d, "nack", 0, NULL, 0, 0);
        }
    }
}

int hid_init(void) { return 0; }

int hid_exit(void) { return 0; }

struct hid_device_info *hid_enumerate(unsigned short vendor_id, unsigned short product_id)
{
    struct hid_device_info *list = NULL, *i;
    struct pedal *p;
    char path[96];
    pthread_mutex_lock(&lock);
    read_pedals();
    for (p = pedals; p; p = p->next) {
        if (!present(p) || (vendor_id && vendor_id != VENDOR_ID) || (product_id && product_id != p->pid))
            continue;
        i = calloc(1, sizeof *i);
        snprintf(path, sizeof path, "pedal:%s", p->serial);
        i->path = strdup(path);
        i->vendor_id = VENDOR_ID;
        i->product_id = p->pid;
        i->serial_number = wide(p->serial);
        i->release_number = p->release;
        i->manufacturer_string = wide("Syrovo");
        i->product_string = wide(p->product);
        i->next = list;
        list = i;
    }
    pthread_mutex_unlock(&lock);
    return list;
}

void hid_free_enumeration(struct hid_device_info *list)
{
    while (list) {
        struct hid_device_info *next = list->next;
        free(list->path);
        free(list->serial_number);
        free(list->manufacturer_string);
        free(list->product_string);
        free(list);
        list = next;
    }
}

hid_device *hid_open_path(const char *path)
{
    hid_device *d = NULL;
    struct pedal *p;
    pthread_mutex_lock(&lock);
    p = strncmp(path, "pedal:", 6) ? NULL : find(path + 6);
    if (p && present(p)) {
        d = calloc(1, sizeof *d);
        d->pedal = p;
    }
    pthread_mutex_unlock(&lock);
    return d;
}

void hid_close(hid_device *d) { free(d); }

int hid_write(hid_device *d, const unsigned char *data, size_t length)
{
    int ret = (int)length;
    size_t n = length - 1;
    const unsigned char *b = data + 1; /* after the report id */
    pthread_mutex_lock(&lock);
    if (!present(d->pedal)) {
        ret = -1;
    } else {
        if (d->pedal->release != 0x100) { /* framed: flags, index, payload */
            b += 2;
            n -= 2;
        }
        if (d->in_len + n <= sizeof d->in) {
            memcpy(d->in + d->in_len, b, n);
            d->in_len += n;
        }
        /* a message is handled once all of it has come; the rest of the packet is padding */
        if (d->in_len >= 12 && !memcmp(d->in, "RIFF", 4) && d->in_len >= 8 + u32(d->in + 4)) {
            handle(d, d->in, 8 + u32(d->in + 4));
            d->in_len = 0;
        } else if (d->in_len >= 4 && memcmp(d->in, "RIFF", 4)) {
            d->in_len = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

int hid_read_timeout(hid_device *d, unsigned char *data, size_t length, int milliseconds)
{
    int ret = 0;
    pthread_mutex_lock(&lock);
    if (!present(d->pedal)) {
        ret = -1;
    } else if (d->out_pos < d->out_len) {
        ret = length < 64 ? (int)length : 64;
        memcpy(data, d->out + d->out_pos, ret);
        d->out_pos += 64;
        if (d->out_pos >= d->out_len)
            d->out_pos = d->out_len = 0;
        if (!d->out_len && d->pedal->reboot_pending) {
            d->pedal->reboot_pending = 0;
            d->pedal->release++;
            /* gone after the read that ends the reply */
            d->pedal->gone_at = now() + 0.5;
            d->pedal->back_at = d->pedal->gone_at + REBOOT_SECONDS;
        }
    }
    pthread_mutex_unlock(&lock);
    if (ret == 0 && milliseconds > 0)
        usleep(milliseconds * 1000);
    return ret;
}

/* replies are queued by hid_write, so nothing comes while a read waits */
int hid_read(hid_device *d, unsigned char *data, size_t length)
{
    return hid_read_timeout(d, data, length, 0);
}

const wchar_t *hid_error(hid_device *d) { return L"pedal stand-in: not present"; }
