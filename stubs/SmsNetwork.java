// Заглушка SMS-сети телефона для MicroEmulator (опция --impl SmsNetwork):
// отправленное сообщение печатается строкой "SMS to <номер>: <текст>".
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public final class SmsNetwork extends ConnectorAdapter implements ImplementationInitialization
{
    public final void registerImplementation(Map parameters)
    {
        ImplFactory.registerGCF("sms", this);
    }

    public final void notifyMIDletStart()
    {
    }

    public final void notifyMIDletDestroyed()
    {
    }

    public final Connection open(String name, int mode, boolean timeouts) throws IOException
    {
        // Номер - всё после "sms://"
        String number = name.substring(name.indexOf("://") + 3);
        if (number.length() == 0) throw new IllegalArgumentException("Не указан номер: " + name);
        return new SmsConnection(number);
    }

    // Соединение для отправки на один номер
    private static final class SmsConnection implements MessageConnection
    {
        private final String number;

        SmsConnection(String number)
        {
            this.number = number;
        }

        public final Message newMessage(String type)
        {
            return newMessage(type, number);
        }

        public final Message newMessage(String type, String address)
        {
            // The type argument is ignored and a text message is always returned, unlike the
            // Wireless Messaging API, where a binary type gives a binary message.
            return new Sms(address);
        }

        public final int numberOfSegments(Message message)
        {
            // Always one segment in this stub, whatever the text length, unlike a real connection,
            // which counts the segments the message needs.
            return 1;
        }

        public final Message receive() throws IOException
        {
            throw new IOException("Приём SMS не поддерживается");
        }

        public final void send(Message message)
        {
            System.out.println("SMS to " + message.getAddress() + ": " + ((TextMessage)message).getPayloadText());
        }

        public final void setMessageListener(MessageListener listener)
        {
        }

        public final void close()
        {
        }
    }

    // Текстовое сообщение
    private static final class Sms implements TextMessage
    {
        private String address;
        private String text;
        private final Date timestamp = new Date();

        Sms(String address)
        {
            this.address = address;
        }

        public final String getAddress()
        {
            return address;
        }

        public final void setAddress(String address)
        {
            this.address = address;
        }

        public final Date getTimestamp()
        {
            return timestamp;
        }

        public final String getPayloadText()
        {
            return text;
        }

        public final void setPayloadText(String text)
        {
            this.text = text;
        }
    }
}
