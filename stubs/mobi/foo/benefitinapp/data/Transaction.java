// Stand-in for mobi.foo.benefitinapp.data.Transaction (BENEFIT in-app payment SDK, a private SDK on
// no public registry): the outcome of one checkout.
package mobi.foo.benefitinapp.data;

public class Transaction {
    private final String amount;
    private final String merchantId;
    private final String merchant;
    private final String referenceNumber;
    private final String terminalId;
    private final String currency;
    private final String cardNumber;

    public Transaction(String amount, String merchantId, String merchant, String referenceNumber, String terminalId,
                       String currency, String cardNumber) {
        this.amount = amount;
        this.merchantId = merchantId;
        this.merchant = merchant;
        this.referenceNumber = referenceNumber;
        this.terminalId = terminalId;
        this.currency = currency;
        this.cardNumber = cardNumber;
    }

    public String getAmount() {
        return amount;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getMerchant() {
        return merchant;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCardNumber() {
        return cardNumber;
    }
}
