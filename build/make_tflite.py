# Writes a minimal TFLite flatbuffer (no operators): one subgraph whose inputs are float32/uint8
# tensors of shape [1, H, W, 3] and whose outputs are float32 tensors.
import struct, sys

def model(inputs, outputs):
    # inputs: list of (shape, type); outputs: list of shapes
    tensors = inputs + [(s, 0) for s in outputs]
    buf = bytearray(b'\0\0\0\0TFL3')
    def align(n=4):
        while len(buf) % n: buf.append(0)
    def table(fields):  # fields: list of (kind, value) per slot; kind 'off' (patched later) or 'byte' or None
        align()
        vt = len(buf)
        size = 4 + 4 * len(fields)
        offs, layout, pos = [], [], 4
        for kind, _ in fields:
            if kind is None: offs.append(0)
            else: offs.append(pos); pos += 4
        buf.extend(struct.pack('<HH', 4 + 2 * len(fields), pos) + b''.join(struct.pack('<H', o) for o in offs))
        align()
        t = len(buf)
        buf.extend(struct.pack('<i', t - vt))
        slots = {}
        for i, (kind, val) in enumerate(fields):
            if kind is None: continue
            slots[i] = len(buf)
            buf.extend(struct.pack('<I', val if kind == 'byte' else 0))
        return t, slots
    def patch(at, target):
        struct.pack_into('<I', buf, at, target - at)
    def ints(values):
        align(); v = len(buf)
        buf.extend(struct.pack('<I', len(values)) + b''.join(struct.pack('<i', x) for x in values))
        return v
    def offsets(n):
        align(); v = len(buf)
        buf.extend(struct.pack('<I', n) + b'\0' * 4 * n)
        return v
    m, ms = table([(None, 0), (None, 0), ('off', 0)])
    struct.pack_into('<I', buf, 0, m)
    subs = offsets(1); patch(ms[2], subs)
    sg, ss = table([('off', 0), ('off', 0), ('off', 0)])
    patch(subs + 4, sg)
    tv = offsets(len(tensors)); patch(ss[0], tv)
    iv = ints(list(range(len(inputs)))); patch(ss[1], iv)
    ov = ints(list(range(len(inputs), len(tensors)))); patch(ss[2], ov)
    for i, (shape, typ) in enumerate(tensors):
        t, ts = table([('off', 0), ('byte', typ)])
        patch(tv + 4 + 4 * i, t)
        sv = ints(shape); patch(ts[0], sv)
    return bytes(buf)

if __name__ == '__main__':
    open(sys.argv[1], 'wb').write(model([([1, 224, 224, 3], 0)] * int(sys.argv[2]), [[1, 2]]))
