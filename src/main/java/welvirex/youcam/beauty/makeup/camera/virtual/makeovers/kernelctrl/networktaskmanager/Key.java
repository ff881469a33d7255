/*
 * Nests keys for init parameters, with a Status whose values print in lowercase.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager;

public interface Key {
    interface Init {
        interface Parameter {
            /**
             * Each constant overrides toString, so Status.UPDATE becomes "update" when
             * concatenated or formatted, while name() still returns "UPDATE".
             */
            enum Status {
                NEW {
                    @Override
                    public String toString() {
                        return "new";
                    }
                },
                UPDATE {
                    @Override
                    public String toString() {
                        return "update";
                    }
                },
                SAME {
                    @Override
                    public String toString() {
                        return "same";
                    }
                }
            }
        }

    }

}
