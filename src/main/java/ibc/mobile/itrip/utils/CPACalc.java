package ibc.mobile.itrip.utils;

// Calculates CPA and TCPA helpers.
public abstract class CPACalc {
    /**
     * A squared relative speed below this counts as zero, which avoids dividing by a near-zero
     * dv2.
     */
    public static final double SMALL_NUM = 0.00000001;

    // vector dot product
    public static float dot(Vector u, Vector v) {
        return u.x * v.x + u.y * v.y;
    }

    // vector norm
    public static float norm(Vector v) {
        return (float) Math.sqrt(dot(v, v));   // norm = length of vector
    }

    // distance between 2 points
    public static float d(Point p1, Point p2) {
        return norm(p1.subtract(p2));
    }

    // Calculate the TCPA
    public static float cpa_time(Track tr1, Track tr2) {
        Vector dv = tr1.v.subtract(tr2.v);
        float dv2 = dot(dv, dv);
        if (dv2 < SMALL_NUM) { // the tracks are almost parallel
            return 0; // any time is ok.  Use time 0.
        } else {
            Vector w0 = tr1.p.subtract(tr2.p);
            float cpatime = -dot(w0, dv) / dv2;
            return cpatime;
        }
    }

    // Calculate the DCPA
    public static float cpa_distance(Track tr1, Track tr2) {
        // Both positions are extrapolated linearly to ctime, so for parallel tracks this is the
        // separation at time 0.
        float ctime = cpa_time(tr1, tr2);
        Point P1 = tr1.p.add(tr1.v.multiply(ctime));
        Point P2 = tr2.p.add(tr2.v.multiply(ctime));
        return d(P1, P2);
    }
}
