package lib.notification;

/**
 * 通知条的时长配置（毫秒）：进/出动画时长、停留显示时长。
 */
public class Configuration {

    final int animDuration;
    final int dispalyDuration;

    private Configuration(Builder builder) {
        this.animDuration = builder.animDuration;
        this.dispalyDuration = builder.dispalyDuration;
    }

    public static class Builder {
        private int animDuration = 700;
        private int dispalyDuration = 1500;

        public Builder setAnimDuration(int animDuration) {
            this.animDuration = animDuration;
            return this;
        }

        public Builder setDispalyDuration(int dispalyDuration) {
            this.dispalyDuration = dispalyDuration;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
